/*
 * Builds an ErrorJobInfo from a job and an exception, using the full printed stack trace as the
 * error message so every frame is kept.
 */
package kd.bos.schedule.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobInfo;

public class ErrorProcessUtils {

    public static ErrorJobInfo buildErrorJobInfo(JobInfo jobInfo, Exception e) {
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        ErrorJobInfo errorJobInfo = new ErrorJobInfo();
        errorJobInfo.setTaskId(jobInfo.getTaskId());
        errorJobInfo.setJobInfo(jobInfo);
        errorJobInfo.setErrorMsg(stack.toString());
        return errorJobInfo;
    }
}
