/*
 * Tests JobClient end to end against the in-process queue and executor. They cover dispatch and
 * query, failure of an unloadable class, serial runs with one worker thread, argument checks that
 * log an error job, the master path, plan dispatch, stopping running and waiting tasks, and the
 * asynchronous callback switch. TestSupport helpers build jobs, wait for an end status and hold
 * what tasks recorded.
 */
package kd.bos.schedule.executor;

import static kd.bos.schedule.executor.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.AsynCallback;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.RunningTasks;

class JobClientTest {

    @BeforeEach
    void setUp() {
        context();
        // start returns early once started, so calling it before every test is harmless.
        ExecutorService.getInstance().start();
    }

    @Test
    void dispatchRunsTaskAndQueryFollowsIt() {
        String taskId = JobClient.dispatch(job("mark", "d1"));
        // Right after dispatch the job may not have begun, so either state passes.
        assertTrue(JobClient.queryTask(taskId).getStatus().matches("SCHEDULED|RUNNING"));
        assertEquals("COMPLETED", waitEnd(taskId));
        TaskInfo taskInfo = JobClient.queryTask(taskId);
        assertEquals(100, taskInfo.getProgress());
        assertEquals(Instance.getInstanceId(), taskInfo.getRunAt());
        assertTrue(taskInfo.getRunTime() > 0 && taskInfo.getEndTime() >= taskInfo.getRunTime());
        // The run recorded mark d1 together with its request context text.
        assertTrue(RAN.stream().anyMatch(seen -> "d1".equals(seen.get("mark")) && "t1/a1/7".equals(seen.get("rc"))));
        assertNull(JobClient.queryTask("no-such-task"));
        JobInfo noClass = job();
        noClass.setTaskClassname("no.such.Task");
        // A class name that cannot be loaded ends as FAILED instead of throwing to the caller.
        assertEquals("FAILED", waitEnd(JobClient.dispatch(noClass)));
        // The executor keeps working after a failed job.
        assertEquals("COMPLETED", waitEnd(JobClient.dispatch(job())));
    }

    @Test
    void maxWorkThreadOneRunsJobsOneAfterAnother() {
        // With one worker thread the second job starts only after the first ends, hence runTime >=
        // endTime.
        System.setProperty("schedule.executor.maxworkthread.JOB", "1");
        String first = JobClient.dispatch(job());
        String second = JobClient.dispatch(job());
        assertEquals("COMPLETED", waitEnd(second));
        assertTrue(JobClient.queryTask(second).getRunTime() >= JobClient.queryTask(first).getEndTime());
        // Cleared so later tests get the default of 20.
        System.clearProperty("schedule.executor.maxworkthread.JOB");
    }

    @Test
    void argumentErrorsThrowAndWriteErrorJob() {
        // A null job is rejected with KDException.
        assertThrows(KDException.class, () -> JobClient.dispatch(null));
        JobInfo longId = job();
        // A 37-character id is rejected with IllegalArgumentException and logged as an error job
        // under the task id.
        longId.setId("1234567890123456789012345678901234567");
        assertThrows(IllegalArgumentException.class, () -> JobClient.dispatch(longId));
        assertTrue(LOG.toString().contains("error job, taskId:" + longId.getTaskId()));
        // The master path applies the same check.
        assertThrows(IllegalArgumentException.class, () -> JobClient.dispatchToMaster(longId));
    }

    @Test
    void dispatchToMasterRunsTheJob() {
        assertEquals("COMPLETED", waitEnd(JobClient.dispatchToMaster(job("mark", "m1"))));
        assertTrue(ran("m1"));
    }

    @Test
    void planNumberWakesEachJobOfThePlan() {
        // Plan P1 in the resource holds two jobs.
        List<String> taskIds = JobClient.dispatchByPlanNumber("P1");
        assertEquals(2, taskIds.size());
        assertEquals("COMPLETED", waitEnd(taskIds.get(0)));
        assertEquals("COMPLETED", waitEnd(taskIds.get(1)));
        assertTrue(ran("p1-a") && ran("p1-b"));
        // An unknown plan yields an empty list.
        assertTrue(JobClient.dispatchByPlanNumber("NO_PLAN").isEmpty());
    }

    @Test
    void stopTaskInterruptsItAndAStoppedWaitingTaskNeverRuns() {
        // One worker thread, so the next job waits behind the sleeping one.
        System.setProperty("schedule.executor.maxworkthread.JOB", "1");
        String running = JobClient.dispatch(job("sleep", 60000));
        waitFor(() -> "RUNNING".equals(JobClient.queryTask(running).getStatus()));
        String waiting = JobClient.dispatch(job("mark", "s2"));
        // Stopped before it starts, so when it is taken it sees STOPPED and skips its Task.
        JobClient.stopTask(waiting);
        JobClient.stopTask(running);
        // An unknown id is a no-op.
        JobClient.stopTask("no-such-task");
        assertEquals("STOPPED", waitEnd(running));
        // Waits for the registry to empty before dispatching again.
        waitFor(() -> RunningTasks.getInstance(MessageType.JOB).size() == 0);
        assertEquals("COMPLETED", waitEnd(JobClient.dispatch(job())));
        assertEquals("STOPPED", JobClient.queryTask(waiting).getStatus());
        // The stopped waiting job never ran its Task.
        assertFalse(ran("s2"));
        System.clearProperty("schedule.executor.maxworkthread.JOB");
    }

    @Test
    void asynCallbackIsRefusedWhenOffAndCalledOnceWhenOn() {
        Map<String, TaskInfo> finished = new ConcurrentHashMap<>();
        // Asserts each task id reaches the callback only once, since put returns the earlier
        // value.
        AsynCallback callback = taskInfo -> assertNull(finished.put(taskInfo.getId(), taskInfo));
        JobInfo off = job();
        // With schedule.asyncallback unset, a dispatch with a callback is refused and logged as an
        // error job.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> JobClient.dispatch(off, callback))
                .getMessage().contains("不支持异步回调"));
        assertTrue(LOG.toString().contains("error job, taskId:" + off.getTaskId()));

        // Switched on only for the two dispatches that follow.
        System.setProperty("schedule.asyncallback", "true");
        String done = JobClient.dispatch(job(), callback);
        String failed = JobClient.dispatch(job("fail", true), callback);
        waitFor(() -> finished.size() == 2);
        System.clearProperty("schedule.asyncallback");
        assertEquals("COMPLETED", finished.get(done).getStatus());
        // A failed job's data holds the exception text, which contains boom.
        assertTrue(finished.get(failed).getData().contains("boom"));
        assertEquals("FAILED", finished.get(failed).getStatus());
    }
}
