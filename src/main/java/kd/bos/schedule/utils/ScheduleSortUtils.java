/*
 * Checks against now, e.g. since 10:00 with 30 minutes is true only after 10:30.
 */
package kd.bos.schedule.utils;

import org.joda.time.DateTime;

public class ScheduleSortUtils {

    //距since是否已过minutes分钟
    public static boolean isAfterSomeMinutes(int minutes, DateTime since) {
        return since.plusMinutes(minutes).isBeforeNow();
    }
}
