/*
 * Turns a JobInfo into a queue message, stores the task record and only then publishes, so the
 * executor finds the record when the message arrives. stopTask marks the record STOPPED under its
 * lock and then cancels the running future, and MessageWatcherImpl respects the mark both before
 * and after the job runs.
 */
package kd.bos.schedule.server;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.message.RunningTasks;
import kd.bos.schedule.message.mq.MQHelper;

public class JobDispatcherProxy implements JobDispatcher {

    /**
     * Uses the executor's JobDao, so records written here are the ones the watcher updates.
     */
    private final JobDao jobDao = ExecutorService.getInstance().getObjectFactory().getJobDao();

    @Override
    public void dispatch(JobInfo jobInfo) {
        MessageInfo message = new MessageInfo();
        // The message id comes from the database id generator.
        message.setId(String.valueOf(DB.genLongId("T_SCH_MESSAGE")));
        message.setMessageType(MessageType.JOB);
        message.setTarget(MQHelper.EXECUTOR_QUEUE);
        message.setContent(JSON.toJSONString(jobInfo));
        // Gives the initial record, which the tests see as SCHEDULED.
        jobDao.writeTaskInfo(JobClient.createTaskInfo(jobInfo.getTaskId(), jobInfo, message));
        MQHelper.getJobDispaterPulisher().publish(message.toString());
    }

    @Override
    public List<String> dispatchByPlanNumber(String planNumber) {
        List<String> taskIds = new ArrayList<>();
        for (JobInfo jobInfo : jobDao.getPlanJobs(planNumber)) {
            // Each job goes through JobClient.dispatch, so ids come back in plan-file order.
            taskIds.add(JobClient.dispatch(jobInfo));
        }
        return taskIds;
    }

    @Override
    public void stopTask(String taskId) {
        TaskInfo taskInfo = jobDao.getTaskInfo(taskId);
        // An unknown id is ignored.
        if (taskInfo == null) {
            return;
        }
        synchronized (taskInfo) {
            taskInfo.setStatus("STOPPED");
            taskInfo.setEndTime(System.currentTimeMillis());
            jobDao.writeTaskInfo(taskInfo);
        }
        // Cancels after marking. A task that has not started skips itself, a running one is
        // interrupted, and an unregistered id just returns false.
        RunningTasks.getInstance(MessageType.JOB).stop(taskId);
    }

    @Override
    public TaskInfo queryTask(String taskId) {
        return jobDao.getTaskInfo(taskId);
    }
}
