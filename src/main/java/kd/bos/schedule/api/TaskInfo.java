/*
 * Mutable status record of one task, stored by JobDao under its id and updated in place as the
 * task moves from SCHEDULED to RUNNING and then to COMPLETED, FAILED or STOPPED. Writers lock the
 * instance itself, so a stop and a finishing run cannot interleave their updates.
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    //失败原因
    private String data;
    private long dispachTime;
    /**
     * Zero until the task ends or is stopped, and SubscriberImpl treats any positive value as
     * finished.
     */
    private long endTime;
    private String jobId;
    private String scheduleId;
    /**
     * Set to 100 on success and 0 on failure, and left as it is when the task was stopped.
     */
    private int progress;
    /**
     * Instance id of the node that ran the task.
     */
    private String runAt;
    //开始运行的时间
    private long runTime;
    /**
     * STOPPED is checked both before and after the run, so a stop is not overwritten.
     */
    private String status;
    private String appid;
    private JobType jobType;
    private String messageId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public void setDispachTime(long dispachTime) { this.dispachTime = dispachTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public void setScheduleId(String scheduleId) { this.scheduleId = scheduleId; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getRunAt() { return runAt; }
    public void setRunAt(String runAt) { this.runAt = runAt; }
    public long getRunTime() { return runTime; }
    public void setRunTime(long runTime) { this.runTime = runTime; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public void setAppid(String appid) { this.appid = appid; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
}
