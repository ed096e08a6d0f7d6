/*
 * Queue consumer that hands each job message straight to the shared MessageWatcher. It denies
 * messages while the executor is not started, and acks and drops bodies it cannot parse. Valid
 * messages are dispatched together with the acker, so the ack comes after the job ends.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.utils.RequestContextUtils;

public class SchPigeonExecutorMessageCustomer implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        if (!ExecutorService.getInstance().isStarted()) {
            acker.deny(messageId);
            return;
        }
        MessageInfo message;
        try {
            message = JSON.parseObject((String) body, MessageInfo.class);
        } catch (Exception e) {
            //无法解析的消息，应答后丢弃
            acker.ack(messageId);
            return;
        }
        message.setMessageMQId(messageId);
        // Tenant and account come from the delivering thread's RequestContext and overwrite any in
        // the body.
        RequestContextUtils.fillContext(message, RequestContext.get());
        ExecutorService.getInstance().getObjectFactory().getMessageWatcher().dispatch(message, acker);
    }
}
