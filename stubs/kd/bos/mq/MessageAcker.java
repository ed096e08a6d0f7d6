// 平台替身：MQ消息应答，ack确认，deny退回重投
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
