/*
 * Bounded queue of ready messages with room for 1000, one shared instance per MessageType.
 */
package kd.bos.schedule.message;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;

public class ReadyTasks {

    private static final Map<MessageType, ReadyTasks> instances = new ConcurrentHashMap<>();

    private final BlockingQueue<MessageInfo> queue = new ArrayBlockingQueue<>(1000);

    public static ReadyTasks getInstance(MessageType messageType) {
        return instances.computeIfAbsent(messageType, k -> new ReadyTasks());
    }

    /**
     * Returns false if the queue stays full for timeoutMillis or the wait is interrupted.
     */
    public boolean in(MessageInfo message, long timeoutMillis) {
        try {
            return queue.offer(message, timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Blocks until a message arrives. Null means the wait was interrupted, so callers must check
     * for it.
     */
    public MessageInfo take() {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            return null;
        }
    }
}
