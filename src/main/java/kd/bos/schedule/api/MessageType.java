package kd.bos.schedule.api;

/**
 * Message kinds, each with its own ReadyTasks and RunningTasks instance.
 */
public enum MessageType {
    JOB
}
