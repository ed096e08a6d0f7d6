/*
 * Consumes scheduling MQ messages on executor nodes with manual acknowledgement. In pigeon mode
 * each message goes to a pigeon consumer instead. Otherwise onMessage waits until the executor's
 * MessageWatcher is available, parses the JSON MessageInfo and rechecks node health on a timer. It
 * then tries for up to ten minutes to put the message into its type's ReadyTasks queue, acking on
 * success and denying otherwise so the message returns to MQ. The first message of each type
 * starts one Work thread. That thread takes queued messages and, whenever that type's RunningTasks
 * count is below its configured maximum, passes them to the shared watcher. The watcher reference
 * and the set of started types are static; health state is held per consumer instance.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.message.ReadyTasks;
import kd.bos.schedule.message.RunningTasks;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleSortUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;

import org.joda.time.DateTime;

/**
 * <pre>
 *     调度服务集群模式下，消息执行器的消息消费者
 * </pre>
 **/
public class SchExecutorMessageCustomer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(SchExecutorMessageCustomer.class);
    //一个消息处理器(messageWatcher),当前为执行器
    private static AtomicReference<MessageWatcher> customer = new AtomicReference<>(null);
    //等待消息处理器的时间
    private static String waitTime = System.getProperty("schedule.executor.initwaittime", "5000");
    //加入就绪队列的等待时间，10分钟
    private static long retryTime = 600000L;
    //线程Map
    private static final Map<MessageType, MessageType> workInitMap = new ConcurrentHashMap<>(8);
    //每个业务切换点检测服务状态的频率最长为30分钟一次
    private static final int checkServerTimeInterval = 30;
    /**
     * Set at construction, so a healthy consumer first rechecks health 30 minutes after it is
     * created.
     */
    private DateTime checkServerTime = DateTime.now();
    //实例是否健康，目前健康的定义为非健康级别为ERROR.
    private boolean isHealth = true;

    /**
     * 消息消费回调方法，方法中处理消息；消息的消费设置为手动应答即多了应答位；
     *
     * @param body
     * @param messageId
     * @param resend
     * @param acker
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {

        //pigeon模式
        if (ZkConfig.isPigeon()) {
            // Pigeon mode creates a new consumer per message and leaves parsing and
            // acknowledgement entirely to it.
            SchPigeonExecutorMessageCustomer customer = new SchPigeonExecutorMessageCustomer();
            customer.onMessage(body, messageId, resend, acker);
            return;
        }

        //消息埋点，记录日志信息
        long beginReceiveMessageTime = System.currentTimeMillis();

        //确保消息处理器已经完成加载
        if (ensureReadyToCustom()) {

            //解析本次消息
            MessageInfo message;
            // Exceptions from parsing, from the health recheck or from filling the context all
            // take the catch path below. A non-String body also lands there, through a
            // ClassCastException.
            try {
                message = JSON
                        .parseObject((String) body, MessageInfo.class);

                //重新设置当前调度服务状态
                reSetServerStatus();

                //如果当前节点不健康，则不进行消费、不处理原来消息
                if (!isHealth) {
                    // The consumer thread blocks for 180000 ms before denying, which slows
                    // redelivery into this node while it is unhealthy.
                    log.error("Schedule***当前节点不健康，调度服务暂不消费消息，休眠3分钟后再尝试消费，消息：{}", message);
                    try {
                        Thread.sleep(1000 * 60 * 3);
                    } catch (InterruptedException e) {
                        log.error(e);
                    }
                    acker.deny(messageId);
                    return;
                }

                message.setMessageMQId(messageId);
                //RequestContext上下文信息同步至JobInfo
                RequestContextUtils.fillContext(message, RequestContext.get());
            } catch (Exception e) {
                //获取消息异常
                log.error("Schedule***处理MQ消息：序列化出现异常：", e);
                // A message that cannot be parsed is acked, which discards it instead of returning
                // a body to MQ that would fail again.
                acker.ack(messageId);

                // 埋点
                long endReceiveMessage = System.currentTimeMillis();
                long receiveMessageTime = endReceiveMessage - beginReceiveMessageTime;
                Map<String, Object> observableModelData = new HashMap<>(2);
                observableModelData.put("receiveMessageTime", receiveMessageTime);
                SchObservableCollectData.collectData(RequestContext.get().getTenantId(),
                        RequestContext.get().getAccountId(), "Client", "receiveMessageError", observableModelData);
                //获取消息异常，本次消息不进行后续处理，处理下一个消息。
                return;
            }

            //有些类型的消息，需要对象工厂等初始化，才可以运行
            JobInfo jobInfo = message.fetchJobInfo();

            // The worker for this type is started before the message enters the queue, so a queued
            // message always has a thread to take it.
            try {
                //确保每个类型只初始化一个任务队列
                initWork(message.getMessageType());
                //消息处理器，判断当前消息是否可以加入到当前节点的消息队列，在retryTime内无法加入则回退消息
                if (isCanRun(message)) {
                    //在加入队列中成功了，则直接进行确认消息
                    try {
                        // The ack follows only a successful enqueue. Errors from here on,
                        // including a null job from fetchJobInfo, are only logged, because the
                        // message is already queued and acknowledged.
                        acker.ack(messageId);
                        log.info("Schedule***从MQ中接收到消息：{},resend：{}", message, resend);

                        // 埋点
                        long endReceiveMessage = System.currentTimeMillis();
                        long receiveMessageTime = endReceiveMessage - beginReceiveMessageTime;
                        Map<String, Object> observableModelData = new HashMap<>(2);
                        observableModelData.put("receiveMessageTime", receiveMessageTime);
                        observableModelData.put("receiveMessageInfo", message);

                        SchObservableCollectData.collectData(RequestContext.get().getTenantId(),
                                RequestContext.get().getAccountId(),
                                "Client", "receiveMessage", observableModelData);

                        // DETECT jobs additionally report a receiveTaskSuccess event built from a
                        // ScheduleInfo.
                        if (jobInfo.getJobType() == JobType.DETECT) {
                            //如果是运维任务，记录任务成功日志
                            ScheduleInfo scheduleInfo = new ScheduleInfo();
                            scheduleInfo.setTenantId(message.getTenantId());
                            scheduleInfo.setAccountId(message.getAccountId());
                            scheduleInfo.setScheduleType(ScheduleTypeNextEnums.Detect);
                            scheduleInfo.setJobInfo(jobInfo);
                            SchObservableCollectData.collectData(message.getTenantId(), message.getAccountId(),
                                    "Client", "receiveTaskSuccess", scheduleInfo);
                        }

                        //消息加入队列成功，注意：消息送达的顺序。
                        //消息加入初始队列成功，即刻返回，避免过度阻塞后续的消息消费。

                    } catch (Throwable e) {
                        log.error("Schedule***处理MQ消息, 出现异常：{}", message, e);
                    }
                    return;
                } else {
                    //消息加入队列不成功，则回退消息
                    log.info("Schedule***当前就绪队列已满，且已在当前节点尝试{}分钟无法加入队列，消息返回MQ。message：{}",
                            retryTime / 60 / 1000, message);
                    // The queue stayed full for the whole retryTime, so the message is returned to
                    // MQ.
                    acker.deny(messageId);
                    return;
                }
            } catch (Exception e) {
                // Failures in initWork or during enqueueing deny the message, so it is not lost.
                log.error("Schedule***处理MQ消息, 出现异常：{}", message, e);
                acker.deny(messageId);
                return;
            }

        } else {
            //消息处理器未就绪，直接返回MQ，消息未处理
            acker.deny(messageId);
            // The ready check has already slept waitTime (default 5000 ms), which spaces out
            // redeliveries while the executor is still starting.
            return;
        }

    }

    /**
     * 当消息处理器未加载时，需要回退消息，消息再次回到MQ中
     */
    private boolean ensureReadyToCustom() {
        // The watcher is fetched only once the executor service exists and reports started.
        // compareAndSet keeps the first value if several consumer threads race.
        if (customer.get() == null) {
            if (ExecutorService.getInstance() != null && ExecutorService.getInstance().isStarted()) {
                customer.compareAndSet(null, ExecutorService.getInstance().getObjectFactory().getMessageWatcher());
            }
        }
        boolean result = customer.get() != null;
        if (result == false) {
            //消息处理器未加载完毕的，等待一段时间把CPU时间分配给处理器，处理器未加载完毕时，直接返回，
            // 不处理队列中的消息
            try {
                Thread.sleep(Integer.parseInt(waitTime));
            } catch (InterruptedException e) {
                //ignore
            }
        }
        return result;
    }

    /**
     * 确保就绪队列未满，能够在retryTime内加入就绪队列，否则的话，将回退消息
     *
     * @return
     */
    private boolean isCanRun(MessageInfo message) {
        // One ReadyTasks queue exists per message type. in() returns false if the message could
        // not be added within retryTime.
        ReadyTasks readyTasks = ReadyTasks.getInstance(message.getMessageType());
        //加入就绪队列，如果在时间等待期内，队列阻塞，则返回false。
        return readyTasks.in(message, retryTime);
    }

    /**
     * 检查服务器状况
     *
     * @return
     */
    private boolean checkServerStatus() {
        // Without app split, health is checked only when the flag is "true". With app split, it is
        // checked unless the flag is "false", so an unset or other value still triggers a check.
        // Example: an app-split instance with the flag unset runs innerCheckHealth.
        if (!Instance.isAppSplit()) {
            //单实例未开启应用拆分，则只看是否需要检查
            if ("true".equalsIgnoreCase(ZkConfig.isCheckServerStatusStr())) {
                return innerCheckHealth();
            }
            //单实例未开启应用拆分、不需要检查服务器状态，则直接返回true 可以消费；
            return true;
        }
        //开启了应用拆分
        if ("false".equalsIgnoreCase(ZkConfig.isCheckServerStatusStr())) {
            //明确指定不做检查服务器状态的情形
            return true;
        }
        //其他情况，需要检查实例是否健康
        return innerCheckHealth();
    }

    /**
     * A healthy node rechecks at most every 30 minutes, but an unhealthy node rechecks on every
     * message, so it resumes consuming as soon as the check passes.
     */
    private void reSetServerStatus() {

        boolean afterThirtyMinutes = ScheduleSortUtils.isAfterSomeMinutes(checkServerTimeInterval, checkServerTime);

        //隔一段时间再校验一次是否健康
        if (afterThirtyMinutes || isHealth == false) {
            isHealth = checkServerStatus();
            checkServerTime = DateTime.now();
        }
    }

    /**
     * Returns false only when this instance is at ERROR level and its application's health map has
     * some non-ERROR level with a count above zero. Example: own ERROR with {ERROR:2, WARN:1}
     * gives false; own ERROR with {ERROR:3} gives true. Any exception counts as healthy, so
     * consumption continues.
     */
    private boolean innerCheckHealth() {
        try {
            boolean isCanRun = true;
            //如果当前节点不健康，还有其他的健康节点则不消费消息，
            //如果当前节点不健康，没有其他健康节点，则当前节点还可以继续消费。
            final int currentInstanceHealthLevel = ClusterHealth.getHealth(Instance.getInstanceId());

            //当前实例是否健康，判断此依据为：只要实例的健康级别不为error级别
            if (!isHealth(currentInstanceHealthLevel)) {
                isCanRun = false;
            }

            //当前节点不健康时，校验集群节点状况
            if (!isCanRun) {
                boolean hasOtherHealthIns = false;
                //实例健康级别 Map<实例健康级别，数量>
                Map<Integer, AtomicInteger> appMap = ClusterHealth.getClusterApplicationHealth().get(Instance.getAppName());
                if (appMap != null && !appMap.isEmpty()) {
                    //具体的实例健康级别
                    for (Map.Entry<Integer, AtomicInteger> entry : appMap.entrySet()) {
                        //是否有其他的健康实例
                        if (isHealth(entry.getKey()) && entry.getValue().get() > 0) {
                            hasOtherHealthIns = true;
                            break;
                        }
                    }
                }
                //没有其他的健康实例，这个实例还可以处理消息
                if (!hasOtherHealthIns) {
                    log.warn("Schedule***当前节点不健康，但当前应用节点没有其他健康的节点，当前节点调度服务仍然处理消息。");
                    isCanRun = true;
                }
            }
            return isCanRun;
        } catch (Exception e) {
            //检查过程中出现异常，则默认可以运行。
            log.error("Schedule***checkhealth error", e);
            return true;
        }

    }

    /**
     * 当前实例是否健康，判断此依据为：只要实例的健康级别不为error级别
     *
     * @param currentInstanceHealthLevel
     * @return true：当前实例健康；false：当前实例不健康
     */
    private boolean isHealth(int currentInstanceHealthLevel) {
        // Any level other than ERROR, including warning levels, counts as healthy.
        if (HealthLevel.ERROR.getLevel() != currentInstanceHealthLevel) {
            return true;
        }
        return false;
    }

    /**
     * 确保第一次使用的时候，开启线程
     *
     * @param messageType
     */
    private void initWork(MessageType messageType) {

        // The check outside the lock is a fast path once a type is started, and the check inside
        // stops two threads from starting duplicate workers. The type is recorded only after
        // executeOnce returns, so a failed start is retried on the next message.
        if (!workInitMap.containsKey(messageType)) {
            synchronized (workInitMap) {
                if (!workInitMap.containsKey(messageType)) {
                    String name = "BOSSchedule-Executor-Worker-" + messageType;
                    ThreadPools.executeOnce(name, new Work(messageType));
                    workInitMap.put(messageType, messageType);
                    log.info("Schedule*** initworker threadpool" + name);
                }
            }
        }

    }

    /**
     * 就绪队列的工作线程，取出消息并交给消息处理器执行
     */
    static class Work extends Thread {

        /**
         * The message type whose ReadyTasks and RunningTasks this worker uses; one worker exists
         * per type.
         */
        private final MessageType messageType;

        Work(MessageType messageType) {
            this.messageType = messageType;
        }

        @Override
        public void run() {
            try {
                log.info("Schedule***messageType:{},Work Thread begin to run", messageType);
                ReadyTasks readyTasks = ReadyTasks.getInstance(messageType);
                MessageInfo messageInfo;
                // The worker loops until take() yields null. Errors on a single message are logged
                // and the loop moves to the next message.
                while ((messageInfo = readyTasks.take()) != null) {
                    try {
                        //间隔时间
                        long interval = 100;
                        //最大拒绝次数，超过这个次数之后睡眠时长不再增加
                        int maxRejectTimes = 100;
                        //拒绝次数
                        int i = 0;

                        //是否可以开始运行
                        while (true) {
                            if (beginRun()) {
                                doExecute(messageInfo);
                                break;
                            } else {
                                //睡眠一段时间后再尝试
                                try {
                                    Thread.sleep(i * interval);
                                } catch (InterruptedException e) {
                                    //ignore
                                }
                                if (i < maxRejectTimes) {
                                    i++;
                                }
                            }
                        }


                    } catch (Throwable t) {
                        log.error("Schedule***messageType:{},Work Thread take message error", messageType, t);
                        continue;
                    }
                }
            } catch (Throwable tt) {
                log.error("Schedule***messageType:{},Work Thread error", messageType, tt);
            }

        }

        /**
         * 是否开始执行
         *
         * @return true 证明可以继续处理下一条消息，false，代表这条消息必须继续等待直到拿到
         * 执行机会
         */
        private boolean beginRun() {
            // Only compares the current RunningTasks size with the configured per-type maximum. No
            // slot is reserved here.
            int maxNumOfWorkThread = ZkConfig.getMaxNumOfWorkThread(messageType);
            //仅查询，不操作
            int runningSize = RunningTasks.getInstance(messageType).size();
            return runningSize < maxNumOfWorkThread;
        }

        /**
         * 执行任务
         *
         * @param messageInfo
         */
        private void doExecute(MessageInfo messageInfo) {
            try {
                // Hands the message to the shared watcher with a null second argument. Failures
                // are caught so one bad message cannot stop the worker.
                customer.get().dispatch(messageInfo, null);
            } catch (Throwable t) {
                log.error("Schedule*** messageInfo doExecute fail. messageinfo:{}", messageInfo, t);
            }

        }

    }
}
