/*
 * Shared fixtures for the executor tests. Loading the class sends stderr into LOG. Each RecordTask
 * run appends a snapshot of its parameters and request context to RAN. Recorder sits between the
 * queue and SchExecutorMessageCustomer and counts deliveries, resends, acks and denies. The static
 * helpers set a request context, build RecordTask jobs from key/value pairs, and poll until a
 * condition or a task's end time holds.
 */
package kd.bos.schedule.executor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.Task;

class TestSupport {

    //stderr上的日志
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    //每次运行看到的参数，rc为其上下文
    static final List<Map<String, Object>> RAN = new CopyOnWriteArrayList<>();

    static {
        // Redirected once, in the static initializer, with autoflush on, so stderr output after
        // first use of this class lands in LOG and accumulates there.
        System.setErr(new PrintStream(LOG, true));
    }

    public static class RecordTask implements Task {
        @Override
        public void execute(RequestContext rc, Map<String, Object> params) {
            try {
                // The sleep defaults to 100 ms and must be a Number, otherwise the cast throws
                // before anything is recorded.
                Thread.sleep(((Number) params.getOrDefault("sleep", 100)).longValue());
            } catch (InterruptedException e) {
                //被停止
            }
            // The run is recorded even after an interrupt, because the catch above swallows it.
            Map<String, Object> seen = new HashMap<>(params);
            // With the values from context() this stores "t1/a1/7".
            seen.put("rc", rc.getTenantId() + "/" + rc.getAccountId() + "/" + rc.getUserId());
            RAN.add(seen);
            // The failure is thrown only after recording, so a failed run still shows in RAN.
            if (params.containsKey("fail")) {
                throw new IllegalStateException("boom");
            }
        }
    }

    //记录投递与应答
    static class Recorder implements MessageConsumer, MessageAcker {
        /**
         * Passes itself as the acker, so each ack or deny is counted before being forwarded to the
         * acker of the latest delivery.
         */
        final MessageConsumer target = new SchExecutorMessageCustomer();
        final Map<String, Integer> counts = new ConcurrentHashMap<>();
        volatile MessageAcker acker;
        volatile Thread thread;

        /**
         * Events that have never happened count as 0.
         */
        int count(String event) {
            return counts.getOrDefault(event, 0);
        }

        @Override
        public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
            this.acker = acker;
            thread = Thread.currentThread();
            counts.merge(resend ? "resend" : "deliver", 1, Integer::sum);
            target.onMessage(body, messageId, resend, this);
        }

        @Override
        public void ack(String messageId) {
            counts.merge("ack", 1, Integer::sum);
            // Throws NullPointerException if called before any onMessage has stored an acker.
            acker.ack(messageId);
        }

        @Override
        public void deny(String messageId) {
            counts.merge("deny", 1, Integer::sum);
            acker.deny(messageId);
        }
    }

    static void context() {
        RequestContext rc = new RequestContext();
        rc.setTenantId("t1");
        rc.setAccountId("a1");
        rc.setUserId("7");
        RequestContext.set(rc);
    }

    /**
     * Takes alternating key/value pairs: job("mark", 1, "sleep", 50) gives params {mark=1,
     * sleep=50}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    static JobInfo job(Object... params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setTaskClassname(RecordTask.class.getName());
        jobInfo.setParams(new HashMap<>());
        for (int i = 0; i < params.length; i += 2) {
            jobInfo.getParams().put((String) params[i], params[i + 1]);
        }
        return jobInfo;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls at most 500 times, 20 ms apart (about 10 s), then checks once more so that a
        // timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(20000000);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String waitEnd(String taskId) {
        // A task counts as ended once its end time is positive, and the status is read in a second
        // query.
        waitFor(() -> JobClient.queryTask(taskId).getEndTime() > 0);
        return JobClient.queryTask(taskId).getStatus();
    }

    static boolean ran(Object mark) {
        // Matches runs whose "mark" parameter equals the given value; a null mark throws
        // NullPointerException.
        return RAN.stream().anyMatch(seen -> mark.equals(seen.get("mark")));
    }
}
