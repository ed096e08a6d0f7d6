/*
 * Provides static entry points for submitting scheduled jobs and for stopping or querying their
 * tasks. Each dispatch path validates the JobInfo in checkJobInfo, then stamps it with a fresh
 * task id, tenant, job id and app id in fillJobInfo. dispatchToMaster then sends it as JSON over
 * RPC to the master node, while dispatch hands it to a JobDispatcherProxy. On failure, a non-null
 * job is given a task id if it still lacks one, written through the executor's JobDao as an error
 * job, and the exception is rethrown. createTaskInfo builds the initial SCHEDULED record for a
 * dispatched task.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.AsynCallback;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.Subscriber;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.mq.MQHelper;
import kd.bos.schedule.message.rpc.RPCHelper;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.utils.ErrorProcessUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * <pre>
 * Job发布入口
 * </pre>
 *
 **/
@SdkPublic
public class JobClient {

    private static final Log log = LogFactory.getLog(JobClient.class);

    /**
     * Fallback run-by user id used when the request context has no user id; checkJobInfo parses it
     * with Long.parseLong.
     */
    private static final String DEFAULT_SYSTEM_JOB_EXECUTOR = "100";

    private static MessagePublisher getMessagePublisher() {
        return MQHelper.getJobDispaterPulisher();
    }

    @SdkInternal
    public static String dispatchToMaster(JobInfo jobInfo) {
        String taskId = "";
        try {
            // Validation runs before any ids are generated. A null job therefore throws here and
            // skips the error recording in the catch block.
            checkJobInfo(jobInfo, null);
            taskId = fillJobInfo(jobInfo);

            //分配至master节点，由JobDispatchService执行
            String msg = JSON.toJSONString(jobInfo);

            RPCHelper.dispatchToJobDispatch(msg);

            return taskId;
        } catch (Exception e) {
            // A failure before fillJobInfo leaves the task id blank, so one is generated here and
            // the error record always carries a task id.
            if (jobInfo != null) {
                //确保一定有taskid
                if (StringUtils.isBlank(jobInfo.getTaskId())) {
                    fillJobInfo(jobInfo);
                }
                ErrorJobInfo errorJobInfo = ErrorProcessUtils.buildErrorJobInfo(jobInfo, e);
                JobDao jobDao = ExecutorService.getInstance().getObjectFactory().getJobDao();
                jobDao.writeErrorJobInfo(errorJobInfo);
            }
            throw e;
        }
    }

    /**
     * 任务派发，返回TaskID，注意，第一个参数不能为null
     *
     * @param jobInfo
     * @param callback
     * @return TaskId
     * @deprecated
     */
    @Deprecated
    @SdkInternal
    public static String dispatch(JobInfo jobInfo, AsynCallback callback) {
        String taskId = "";
        try {
            checkJobInfo(jobInfo, callback);
            taskId = fillJobInfo(jobInfo);

            // The job is dispatched before any callback is subscribed, so the task id returned to
            // the caller is already live.
            JobDispatcher jobDispatcher = new JobDispatcherProxy();
            jobDispatcher.dispatch(jobInfo);

            if (callback != null) {
                if (!ZkConfig.isStartAsynCallBack()) {
                    throw new IllegalArgumentException(ResManager.loadKDString("已不支持异步回调，请使用 dispatch(String) 方法！！！！",
                            "JobClient_0", "bos-schedule-executor"));
                }
                // The callback is wrapped in a JobCallbackHandler and subscribed under the new
                // task id. The handler is given the same object factory the executor uses.
                Subscriber subScriber = ExecutorService.getInstance().getObjectFactory().getSubScriber();
                //设置异步回调
                JobCallbackHandler jobCallbackHandler = new JobCallbackHandler();
                jobCallbackHandler.setObjectFactory(ExecutorService.getInstance().getObjectFactory());
                jobCallbackHandler.setCb(callback);
                subScriber.subscribe(taskId, jobCallbackHandler);
            }
            return taskId;
        } catch (Exception e) {
            if (jobInfo != null) {
                //确保一定有taskid
                if (StringUtils.isBlank(jobInfo.getTaskId())) {
                    fillJobInfo(jobInfo);
                }
                ErrorJobInfo errorJobInfo = ErrorProcessUtils.buildErrorJobInfo(jobInfo, e);
                JobDao jobDao = ExecutorService.getInstance().getObjectFactory().getJobDao();
                jobDao.writeErrorJobInfo(errorJobInfo);
            }
            throw e;
        }
    }

    /**
     * Always overwrites the task id with a new T_SCH_TASK id, so each call, including the retry in
     * the catch blocks, yields a different task id. The tenant comes from the current
     * RequestContext, and a job id is generated only when the id is blank. The returned task id is
     * the value dispatch hands back to callers.
     */
    private static String fillJobInfo(JobInfo jobInfo) {
        String taskId = String.valueOf(DB.genLongId("T_SCH_TASK"));
        jobInfo.setTaskId(taskId);
        jobInfo.setTenantId(RequestContext.get().getTenantId());
        if (StringUtils.isBlank(jobInfo.getId())) {
            long jobId = DB.genLongId("T_SCH_JOB");
            jobInfo.setId(String.valueOf(jobId));
        }
        // Example: a non-workflow job with a blank app id, on an app-split instance whose app ids
        // are ["x","y"], gets app id "x". Workflow jobs and jobs that already have an app id are
        // left unchanged.
        if (jobInfo.getJobType() != JobType.WORKFLOW && StringUtils.isBlank(jobInfo.getAppId())
                && Instance.isAppSplit() && Instance.getAppIds() != null && Instance.getAppIds().length > 0) {
            //非工作流任务未指定appid时，使用当前实例的第一个appid
            jobInfo.setAppId(Instance.getAppIds()[0]);
        }
        return taskId;
    }

    /**
     * 任务派发，返回TaskID，注意，第一个参数不能为null
     *
     * @param jobInfo
     * @return
     */
    public static String dispatch(JobInfo jobInfo) {
        // A null callback means no subscription is made and the async-callback setting is never
        // consulted.
        return dispatch(jobInfo, null);
    }

    /**
     * 根据计划编号唤醒，不支持异步回调，内部api，请勿使用
     *
     * @param planNumber
     * @return
     */
    @SdkInternal
    public static List<String> dispatchByPlanNumber(String planNumber) {
        JobDispatcher jobDispatcher = new JobDispatcherProxy();
        return jobDispatcher.dispatchByPlanNumber(planNumber);
    }

    /**
     * 停止某个任务
     *
     * @param taskId
     */
    public static void stopTask(String taskId) {
        JobDispatcher jobDispatcher = new JobDispatcherProxy();
        jobDispatcher.stopTask(taskId);
    }

    /**
     * 查询某个任务进度
     *
     * @param taskId
     * @return
     */
    public static TaskInfo queryTask(String taskId) {
        JobDispatcher jobDispatcher = new JobDispatcherProxy();
        return jobDispatcher.queryTask(taskId);
    }

    /**
     * Rejects a null job with a KDException, and a callback while async callback is disabled or a
     * job id longer than 36 characters with IllegalArgumentException. For example, a 37-character
     * id fails. It also mutates the job: a run-by user id of 0 is replaced, and a non-numeric
     * context user id makes Long.parseLong throw NumberFormatException.
     */
    private static void checkJobInfo(JobInfo jobInfo, AsynCallback callback) {

        if (jobInfo == null) {
            ErrorCode ec = new ErrorCode("JOB_DEFINE_NULL", "job define is null");
            throw new KDException(ec);
        }
        // 兼容性处理
        if (jobInfo.getRunByUserId() == 0) {
            // getOrCreate gives a thread with no context an empty one, so the "100" fallback
            // applies instead of failing on a missing context.
            RequestContext rc = RequestContext.getOrCreate();
            jobInfo.setRunByUserId(
                    Long.parseLong(StringUtils.isNotBlank(rc.getUserId()) ? rc.getUserId() : DEFAULT_SYSTEM_JOB_EXECUTOR));
        }
        if (callback != null && !ZkConfig.isStartAsynCallBack()) {
            throw new IllegalArgumentException(ResManager.loadKDString("不支持异步回调，请使用 dispatch(String) 方法！！！！",
                    "JobClient_1", "bos-schedule-executor"));
        }
        if (StringUtils.isNotBlank(jobInfo.getId())
                && jobInfo.getId().length() > 36) {
            throw new IllegalArgumentException(ResManager.loadKDString("jobInfo 的 id 不能长于 36个字符",
                    "JobClient_2", "bos-schedule-executor"));
        }
    }


    /**
     * Builds the initial state of a task. Dispatch time is now, while end time, run time and
     * progress are zero and data is null. The job and schedule ids come from the job, the target
     * node and message id come from the message, and the status is SCHEDULED.
     */
    @SdkInternal
    public static TaskInfo createTaskInfo(String taskId, JobInfo jobInfo, MessageInfo message) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(taskId);
        taskInfo.setData(null);
        taskInfo.setDispachTime(System.currentTimeMillis());
        taskInfo.setEndTime(0);
        taskInfo.setJobId(jobInfo.getId());
        taskInfo.setScheduleId(jobInfo.getScheduleId());
        taskInfo.setProgress(0);
        taskInfo.setRunAt(message.getTarget());
        taskInfo.setRunTime(0);
        taskInfo.setStatus("SCHEDULED");
        taskInfo.setAppid(jobInfo.getAppId());
        taskInfo.setJobType(jobInfo.getJobType());
        taskInfo.setMessageId(message.getId());
        return taskInfo;
    }

}
