// 平台替身：MQ消息发布者
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);
}
