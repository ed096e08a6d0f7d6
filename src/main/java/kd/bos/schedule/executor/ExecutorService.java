/*
 * Process-wide singleton that owns the ObjectFactory and the started flag. start subscribes a
 * consumer to the executor queue only once, and the consumers check isStarted and deny messages
 * until the flag is set.
 */
package kd.bos.schedule.executor;

import kd.bos.schedule.message.mq.MQHelper;

public class ExecutorService {

    private static final ExecutorService instance = new ExecutorService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Volatile, so consumer threads see the change without taking the lock.
     */
    private volatile boolean started;

    public static ExecutorService getInstance() {
        return instance;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        // The flag is set before subscribing, so a message delivered at once is not denied.
        started = true;
        MQHelper.subscribeExecutor(new SchExecutorMessageCustomer());
    }

    public boolean isStarted() {
        return started;
    }
}
