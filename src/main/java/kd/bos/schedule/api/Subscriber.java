/*
 * Keeps one callback handler per task id and fires it when the task ends.
 */
package kd.bos.schedule.api;

import kd.bos.schedule.executor.JobCallbackHandler;

public interface Subscriber {

    void subscribe(String taskId, JobCallbackHandler handler);

    void publish(String taskId);
}
