/*
 * Schedule type values held by ScheduleInfo, with Detect the only one.
 */
package kd.bos.schedule.api;

public enum ScheduleTypeNextEnums {
    Detect
}
