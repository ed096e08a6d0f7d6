/*
 * Record of a job that raised an exception: its task id, the job itself and the error text, which
 * JobDaoImpl stores keyed by task id.
 */
package kd.bos.schedule.api;

public class ErrorJobInfo {

    private String taskId;
    private JobInfo jobInfo;
    //异常堆栈
    private String errorMsg;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public JobInfo getJobInfo() { return jobInfo; }
    public void setJobInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
}
