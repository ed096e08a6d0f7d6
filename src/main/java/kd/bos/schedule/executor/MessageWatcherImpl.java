/*
 * Runs each job message on its own pooled thread and keeps its TaskInfo in step. dispatch
 * registers a FutureTask in RunningTasks before the thread starts, so stopTask can cancel it. When
 * the run ends by completion, failure or cancellation, the task is removed, the Subscriber is told
 * and the message is acked. execute reads and writes the status under the TaskInfo's lock, so a
 * concurrent stop is not overwritten.
 */
package kd.bos.schedule.executor;

import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.Subscriber;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.RunningTasks;
import kd.bos.threads.ThreadPools;

public class MessageWatcherImpl implements MessageWatcher {

    private final JobDao jobDao;
    private final Subscriber subscriber;

    MessageWatcherImpl(JobDao jobDao, Subscriber subscriber) {
        this.jobDao = jobDao;
        this.subscriber = subscriber;
    }

    @Override
    public void dispatch(MessageInfo message, MessageAcker acker) {
        JobInfo jobInfo = message.fetchJobInfo();
        String taskId = jobInfo.getTaskId();
        RunningTasks runningTasks = RunningTasks.getInstance(message.getMessageType());
        // If the task is cancelled before it starts, future.run does nothing, so execute is
        // skipped.
        FutureTask<Void> future = new FutureTask<>(() -> execute(message, jobInfo), null);
        //开始前即计入运行中的任务，直到结束
        runningTasks.put(taskId, future);
        // The thread name carries the task id, e.g. BOSSchedule-Task-42.
        ThreadPools.executeOnce("BOSSchedule-Task-" + taskId, () -> {
            try {
                future.run();
            } finally {
                runningTasks.remove(taskId);
                subscriber.publish(taskId);
                // A null acker means the message was already acked.
                if (acker != null) {
                    acker.ack(message.getMessageMQId());
                }
            }
        });
    }

    private void execute(MessageInfo message, JobInfo jobInfo) {
        // Written by the dispatcher before publishing, and the lock on this object is shared with
        // stopTask.
        TaskInfo taskInfo = jobDao.getTaskInfo(jobInfo.getTaskId());
        synchronized (taskInfo) {
            //已停止的任务不再运行
            if ("STOPPED".equals(taskInfo.getStatus())) {
                return;
            }
            taskInfo.setStatus("RUNNING");
            taskInfo.setRunAt(Instance.getInstanceId());
            taskInfo.setRunTime(System.currentTimeMillis());
            jobDao.writeTaskInfo(taskInfo);
        }
        // The context is bound to this pool thread, so the Task sees the message's tenant and
        // account.
        RequestContext rc = new RequestContext();
        rc.setTenantId(message.getTenantId());
        rc.setAccountId(message.getAccountId());
        rc.setUserId(String.valueOf(jobInfo.getRunByUserId()));
        RequestContext.set(rc);
        String error = null;
        // Creates a new instance per run through the no-arg constructor. Any Throwable, including
        // a class that cannot be found, becomes the error text.
        try {
            ((Task) Class.forName(jobInfo.getTaskClassname()).newInstance()).execute(rc, jobInfo.getParams());
        } catch (Throwable e) {
            // Holds the class name and message, e.g. "java.lang.RuntimeException: boom", with no
            // stack trace.
            error = String.valueOf(e);
        }
        synchronized (taskInfo) {
            //已停止的任务保持STOPPED
            if (!"STOPPED".equals(taskInfo.getStatus())) {
                taskInfo.setStatus(error == null ? "COMPLETED" : "FAILED");
                taskInfo.setProgress(error == null ? 100 : 0);
                taskInfo.setData(error);
            }
            // Stamped even for a stopped task, replacing the time stopTask set.
            taskInfo.setEndTime(System.currentTimeMillis());
            jobDao.writeTaskInfo(taskInfo);
        }
    }
}
