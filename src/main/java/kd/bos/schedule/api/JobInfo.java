/*
 * Describes one job to run: the Task class to load, the params passed to it, the user it runs as,
 * and ids tying it to its task and schedule. MessageInfo carries it as JSON text, and
 * MessageWatcherImpl parses it back to build the RequestContext and run the class.
 */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String id;
    private String taskId;
    private String tenantId;
    private String appId;
    private JobType jobType;
    /**
     * Becomes the RequestContext user id through String.valueOf, so 7 turns into "7".
     */
    private long runByUserId;
    private String scheduleId;
    //执行的类，实现Task
    private String taskClassname;
    /**
     * Passed unchanged to Task.execute, and null if the JSON held no params.
     */
    private Map<String, Object> params;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public JobType getJobType() { return jobType; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public String getScheduleId() { return scheduleId; }
    public void setScheduleId(String scheduleId) { this.scheduleId = scheduleId; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
}
