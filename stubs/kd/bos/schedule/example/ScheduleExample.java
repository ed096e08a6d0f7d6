// 示例宿主（代替平台）：启动执行器，派发一个打印参数的任务，打印其结束状态
package kd.bos.schedule.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;

public class ScheduleExample {

    public static class PrintTask implements Task {
        @Override
        public void execute(RequestContext rc, Map<String, Object> params) {
            System.out.println("PrintTask params: " + params);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        RequestContext rc = new RequestContext();
        rc.setTenantId("tenant");
        rc.setAccountId("account");
        rc.setUserId("1");
        RequestContext.set(rc);
        ExecutorService.getInstance().start();
        Map<String, Object> params = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            params.put(kv[0], kv[1]);
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setTaskClassname(PrintTask.class.getName());
        jobInfo.setParams(params);
        String taskId = JobClient.dispatch(jobInfo);
        TaskInfo taskInfo;
        while ((taskInfo = JobClient.queryTask(taskId)).getEndTime() == 0) {
            Thread.sleep(100);
        }
        System.out.println("task " + taskId + ": " + taskInfo.getStatus());
    }
}
