/*
 * Names the one LocalMQ executor queue and gives a publisher and a subscription for it, so
 * dispatch and execution meet on the same name.
 */
package kd.bos.schedule.message.mq;

import kd.bos.mq.LocalMQ;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;

public class MQHelper {

    //执行器队列
    public static final String EXECUTOR_QUEUE = "kd.bos.schedule.executor";

    public static MessagePublisher getJobDispaterPulisher() {
        return LocalMQ.getPublisher(EXECUTOR_QUEUE);
    }

    public static void subscribeExecutor(MessageConsumer consumer) {
        LocalMQ.subscribe(EXECUTOR_QUEUE, consumer);
    }
}
