/*
 * Tests the executor queue consumers, with a Recorder subscribed beside them that counts
 * deliveries by outcome. The cases are denial before the executor starts, in normal and pigeon
 * mode; node health deciding whether a message is taken; pigeon mode acking only after a job ends;
 * and an unparseable body being acked and dropped.
 */
package kd.bos.schedule.executor;

import static kd.bos.schedule.executor.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.schedule.message.mq.MQHelper;

//按方法名顺序运行，第一个在执行器启动前
@TestMethodOrder(MethodOrderer.MethodName.class)
class SchExecutorMessageCustomerTest {

    static {
        // Set in a static initializer, so it is in place before any test runs.
        System.setProperty("schedule.executor.initwaittime", "50");
    }

    private final Recorder recorder = new Recorder();

    @BeforeEach
    void setUp() {
        context();
        // Subscribed again before each test on the same executor queue.
        MQHelper.subscribeExecutor(recorder);
    }

    @Test
    void executorNotStartedDeniesUntilStart() {
        String taskId = JobClient.dispatch(job());
        // Before start the message comes back as a resend.
        waitFor(() -> recorder.count("resend") > 0);
        //pigeon模式同样退回
        System.setProperty("schedule.pigeon", "true");
        int denied = recorder.count("deny");
        // Needs at least two further denials after the switch.
        waitFor(() -> recorder.count("deny") > denied + 1);
        System.clearProperty("schedule.pigeon");
        // Still SCHEDULED because no denied delivery ran it.
        assertEquals("SCHEDULED", JobClient.queryTask(taskId).getStatus());
        ExecutorService.getInstance().start();
        // After start, the redelivered message runs.
        assertEquals("COMPLETED", waitEnd(taskId));
    }

    @Test
    void nodeHealthDecidesWhetherToTake() throws Exception {
        // This node reports ERROR and another reports NORMAL, so this node should decline.
        System.setProperty("schedule.checkserverstatus", "true");
        ClusterHealth.report(Instance.getAppName(), Instance.getInstanceId(), HealthLevel.ERROR);
        ClusterHealth.report(Instance.getAppName(), "other", HealthLevel.NORMAL);
        Field checkServerTime = SchExecutorMessageCustomer.class.getDeclaredField("checkServerTime");
        checkServerTime.setAccessible(true);
        // Reflection backdates the consumer's last check time by 31 minutes.
        checkServerTime.set(recorder.target, DateTime.now().minusMinutes(31));
        String taskId = JobClient.dispatch(job());
        // Waits until the delivering thread is in a timed wait.
        waitFor(() -> recorder.thread != null && recorder.thread.getState() == Thread.State.TIMED_WAITING);
        Thread delivery = recorder.thread;
        // The interrupt lets the delivery continue, and it is denied and resent.
        delivery.interrupt();
        waitFor(() -> recorder.count("resend") > 0 && delivery.getState() == Thread.State.TIMED_WAITING);
        // Exactly one denial so far.
        assertEquals(1, recorder.count("deny"));
        assertEquals("SCHEDULED", JobClient.queryTask(taskId).getStatus());
        //没有其他健康实例，仍然消费
        ClusterHealth.report(Instance.getAppName(), "other", HealthLevel.ERROR);
        // Lets the waiting delivery continue, and this time the job runs.
        delivery.interrupt();
        assertEquals("COMPLETED", waitEnd(taskId));
        System.clearProperty("schedule.checkserverstatus");
    }

    @Test
    void pigeonModeHandsJobsStraightToTheExecutor() {
        System.setProperty("schedule.pigeon", "true");
        String first = JobClient.dispatch(job("sleep", 300));
        waitFor(() -> "RUNNING".equals(JobClient.queryTask(first).getStatus()));
        //任务结束后才应答
        assertEquals(0, recorder.count("ack"));
        String second = JobClient.dispatch(job());
        // An unparseable body on the same queue.
        MQHelper.getJobDispaterPulisher().publish("not json");
        assertEquals("COMPLETED", waitEnd(first));
        assertEquals("COMPLETED", waitEnd(second));
        // Three acks: the two jobs plus the dropped body.
        waitFor(() -> recorder.count("ack") == 3);
        System.clearProperty("schedule.pigeon");
    }

    @Test
    void unreadableBodyIsAckedAndDropped() {
        MQHelper.getJobDispaterPulisher().publish("not json");
        assertEquals("COMPLETED", waitEnd(JobClient.dispatch(job())));
        // Two acks: the unreadable body and the job, with receiveMessageError logged for the body.
        assertEquals(2, recorder.count("ack"));
        assertTrue(LOG.toString().contains("receiveMessageError"));
    }
}
