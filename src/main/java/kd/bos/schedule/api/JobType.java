package kd.bos.schedule.api;

public enum JobType {
    WORKFLOW, DETECT
}
