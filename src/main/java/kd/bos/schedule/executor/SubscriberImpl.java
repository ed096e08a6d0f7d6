/*
 * Keeps at most one handler per task id and fires it once. publish removes the handler before
 * calling it, so a second publish for the same id does nothing.
 */
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.Subscriber;
import kd.bos.schedule.api.TaskInfo;

public class SubscriberImpl implements Subscriber {

    private final Map<String, JobCallbackHandler> handlers = new ConcurrentHashMap<>();
    private final JobDao jobDao;

    SubscriberImpl(JobDao jobDao) {
        this.jobDao = jobDao;
    }

    @Override
    public void subscribe(String taskId, JobCallbackHandler handler) {
        // A later subscribe for the same id replaces the earlier handler.
        handlers.put(taskId, handler);
        //订阅前任务已结束
        TaskInfo taskInfo = jobDao.getTaskInfo(taskId);
        // If the run ends between put and this check, both paths may publish, but remove hands the
        // handler to only one of them.
        if (taskInfo != null && taskInfo.getEndTime() > 0) {
            publish(taskId);
        }
    }

    @Override
    public void publish(String taskId) {
        JobCallbackHandler handler = handlers.remove(taskId);
        if (handler != null) {
            handler.handle(taskId);
        }
    }
}
