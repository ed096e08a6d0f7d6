/*
 * Binds an AsynCallback to the shared JobDao, and handle passes the task's current record to it.
 * Both setters must run before handle.
 */
package kd.bos.schedule.executor;

import kd.bos.schedule.api.AsynCallback;

public class JobCallbackHandler {

    private ObjectFactory objectFactory;
    private AsynCallback cb;

    public void setObjectFactory(ObjectFactory objectFactory) { this.objectFactory = objectFactory; }
    public void setCb(AsynCallback cb) { this.cb = cb; }

    public void handle(String taskId) {
        cb.onFinished(objectFactory.getJobDao().getTaskInfo(taskId));
    }
}
