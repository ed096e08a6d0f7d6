// 平台替身：内存MQ，每个队列一个投递线程，在发布时的上下文中投递给最后订阅的消费者；
// deny的消息以resend=true重投，ack后删除；无消费者时消息等待。
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public class LocalMQ implements MessageAcker {

    private static final Log log = LogFactory.getLog(LocalMQ.class);
    private static final Map<String, LocalMQ> queues = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private final BlockingQueue<Delivery> ready = new LinkedBlockingQueue<>();
    private final Map<String, Delivery> unacked = new ConcurrentHashMap<>();
    private volatile MessageConsumer consumer;

    private static LocalMQ queue(String name) {
        return queues.computeIfAbsent(name, k -> new LocalMQ());
    }

    public static MessagePublisher getPublisher(String name) {
        LocalMQ mq = queue(name);
        return body -> mq.ready.add(new Delivery(body));
    }

    public static synchronized void subscribe(String name, MessageConsumer consumer) {
        LocalMQ mq = queue(name);
        if (mq.consumer == null) {
            ThreadPools.executeOnce("LocalMQ-" + name, mq::deliver);
        }
        mq.consumer = consumer;
    }

    private void deliver() {
        while (true) {
            try {
                Delivery delivery = ready.take();
                unacked.put(delivery.id, delivery);
                RequestContext.set(delivery.rc);
                consumer.onMessage(delivery.body, delivery.id, delivery.resend, this);
            } catch (Throwable t) {
                log.error("Schedule***LocalMQ deliver error", t);
            }
        }
    }

    @Override
    public void ack(String messageId) {
        unacked.remove(messageId);
    }

    @Override
    public void deny(String messageId) {
        Delivery delivery = unacked.remove(messageId);
        if (delivery != null) {
            delivery.resend = true;
            ready.add(delivery);
        }
    }

    private static class Delivery {
        private final String id = String.valueOf(ids.incrementAndGet());
        private final RequestContext rc = RequestContext.get();
        private final Object body;
        private volatile boolean resend;

        Delivery(Object body) {
            this.body = body;
        }
    }
}
