/*
 * Envelope put on the executor queue, with the JobInfo serialized as JSON in content plus routing
 * and tenant data. toString gives the JSON text that is published, and fetchJobInfo parses content
 * back into a job.
 */
package kd.bos.schedule.api;

import com.alibaba.fastjson.JSON;

public class MessageInfo {

    private String id;
    private MessageType messageType;
    //发往的队列
    private String target;
    private String tenantId;
    private String accountId;
    private String content;
    //MQ中的消息id，用于应答
    private String messageMQId;

    /**
     * Each call parses a fresh JobInfo, so changing a returned object does not change content.
     */
    public JobInfo fetchJobInfo() {
        return JSON.parseObject(content, JobInfo.class);
    }

    @Override
    public String toString() {
        // fastjson serializes through the getters, so messageMQId is included, while fetchJobInfo
        // is not a getter and is not called.
        return JSON.toJSONString(this);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public MessageType getMessageType() { return messageType; }
    public void setMessageType(MessageType messageType) { this.messageType = messageType; }
    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getMessageMQId() { return messageMQId; }
    public void setMessageMQId(String messageMQId) { this.messageMQId = messageMQId; }
}
