/*
 * Stores task and error records by task id and looks up a plan's jobs.
 */
package kd.bos.schedule.api;

import java.util.List;

public interface JobDao {

    void writeErrorJobInfo(ErrorJobInfo errorJobInfo);

    void writeTaskInfo(TaskInfo taskInfo);

    TaskInfo getTaskInfo(String taskId);

    List<JobInfo> getPlanJobs(String planNumber);
}
