/*
 * Registry of in-flight task futures per MessageType, keyed by task id, used to count running jobs
 * and to cancel one.
 */
package kd.bos.schedule.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.schedule.api.MessageType;

public class RunningTasks {

    private static final Map<MessageType, RunningTasks> instances = new ConcurrentHashMap<>();

    private final Map<String, Future<?>> tasks = new ConcurrentHashMap<>();

    public static RunningTasks getInstance(MessageType messageType) {
        return instances.computeIfAbsent(messageType, k -> new RunningTasks());
    }

    public int size() {
        return tasks.size();
    }

    public void put(String taskId, Future<?> future) {
        // The same task id replaces any earlier future.
        tasks.put(taskId, future);
    }

    public void remove(String taskId) {
        tasks.remove(taskId);
    }

    //中断任务线程
    public boolean stop(String taskId) {
        Future<?> future = tasks.get(taskId);
        // False for an unknown id or a finished future. cancel(true) interrupts the thread, and
        // the job stops only if it responds to the interrupt.
        return future != null && future.cancel(true);
    }
}
