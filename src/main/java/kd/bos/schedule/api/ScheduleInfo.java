/*
 * Plain data holder that pairs a JobInfo with its tenant, account and a ScheduleTypeNextEnums
 * value. Its getters and setters do no checking or copying, so a shared JobInfo is seen by every
 * holder.
 */
package kd.bos.schedule.api;

public class ScheduleInfo {

    private String tenantId;
    private String accountId;
    private ScheduleTypeNextEnums scheduleType;
    private JobInfo jobInfo;

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public ScheduleTypeNextEnums getScheduleType() { return scheduleType; }
    public void setScheduleType(ScheduleTypeNextEnums scheduleType) { this.scheduleType = scheduleType; }
    public JobInfo getJobInfo() { return jobInfo; }
    public void setJobInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }
}
