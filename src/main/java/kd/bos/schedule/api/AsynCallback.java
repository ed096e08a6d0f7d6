/*
 * Receives a task's stored record once that task's run has ended.
 */
package kd.bos.schedule.api;

public interface AsynCallback {

    void onFinished(TaskInfo taskInfo);
}
