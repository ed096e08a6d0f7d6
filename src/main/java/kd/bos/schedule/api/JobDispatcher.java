/*
 * Sends a job or a plan's jobs to run, stops tasks and reads task records.
 */
package kd.bos.schedule.api;

import java.util.List;

public interface JobDispatcher {

    void dispatch(JobInfo jobInfo);

    List<String> dispatchByPlanNumber(String planNumber);

    void stopTask(String taskId);

    TaskInfo queryTask(String taskId);
}
