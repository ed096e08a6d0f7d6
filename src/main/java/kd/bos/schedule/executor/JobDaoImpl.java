/*
 * In-memory JobDao that keeps task and error records in concurrent maps keyed by task id and reads
 * plan jobs from a JSON resource. Records are held by reference, so a caller that changes a
 * returned TaskInfo changes the stored one.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

//记录在内存中，代替调度的表
public class JobDaoImpl implements JobDao {

    private static final Log log = LogFactory.getLog(JobDaoImpl.class);

    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();
    private final Map<String, ErrorJobInfo> errorJobs = new ConcurrentHashMap<>();

    @Override
    public void writeErrorJobInfo(ErrorJobInfo errorJobInfo) {
        // A second error for the same task id replaces the first one.
        errorJobs.put(errorJobInfo.getTaskId(), errorJobInfo);
        log.error("Schedule***error job, taskId:{}, error:{}", errorJobInfo.getTaskId(), errorJobInfo.getErrorMsg());
    }

    @Override
    public void writeTaskInfo(TaskInfo taskInfo) {
        // Writing the same object again is how in-place updates are stored.
        tasks.put(taskInfo.getId(), taskInfo);
    }

    @Override
    public TaskInfo getTaskInfo(String taskId) {
        return tasks.get(taskId);
    }

    @Override
    public List<JobInfo> getPlanJobs(String planNumber) {
        // The resource is read and parsed on every call, with no caching.
        try (InputStream in = JobDaoImpl.class.getResourceAsStream("/schedule-plans.json")) {
            JSONObject plans = JSON.parseObject(in, JSONObject.class);
            // The file maps each plan number to an array of jobs, and an unknown number gives an
            // empty list, e.g. NO_PLAN in the tests.
            return ((JSONArray) plans.getOrDefault(planNumber, new JSONArray())).toJavaList(JobInfo.class);
        } catch (IOException e) {
            // I/O failure surfaces as an unchecked exception to the dispatcher.
            throw new UncheckedIOException(e);
        }
    }
}
