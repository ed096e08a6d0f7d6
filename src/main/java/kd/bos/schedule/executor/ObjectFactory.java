/*
 * Builds one JobDao and wires it into a SubscriberImpl and a MessageWatcherImpl, so the
 * dispatcher, watcher and subscriber share the same task records. Field order matters because each
 * field uses the ones above it.
 */
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.Subscriber;

public class ObjectFactory {

    private final JobDao jobDao = new JobDaoImpl();
    private final Subscriber subScriber = new SubscriberImpl(jobDao);
    private final MessageWatcher messageWatcher = new MessageWatcherImpl(jobDao, subScriber);

    public JobDao getJobDao() { return jobDao; }
    public Subscriber getSubScriber() { return subScriber; }
    public MessageWatcher getMessageWatcher() { return messageWatcher; }
}
