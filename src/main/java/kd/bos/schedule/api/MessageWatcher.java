/*
 * Takes a parsed queue message and starts the job it carries.
 */
package kd.bos.schedule.api;

import kd.bos.mq.MessageAcker;

public interface MessageWatcher {

    //acker为null：消息已应答
    void dispatch(MessageInfo message, MessageAcker acker);
}
