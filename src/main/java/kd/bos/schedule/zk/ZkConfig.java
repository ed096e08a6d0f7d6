/*
 * Reads schedule switches from JVM system properties on each call, so changes at runtime take
 * effect, as the tests rely on.
 */
package kd.bos.schedule.zk;

import kd.bos.schedule.api.MessageType;

//平台把ZooKeeper配置放在系统属性中
public class ZkConfig {

    public static boolean isPigeon() {
        return Boolean.getBoolean("schedule.pigeon");
    }

    public static boolean isStartAsynCallBack() {
        return Boolean.getBoolean("schedule.asyncallback");
    }

    public static String isCheckServerStatusStr() {
        return System.getProperty("schedule.checkserverstatus");
    }

    public static int getMaxNumOfWorkThread(MessageType messageType) {
        // The name ends with the enum name, e.g. schedule.executor.maxworkthread.JOB, and the
        // value falls back to 20 when it is unset or not an integer.
        return Integer.getInteger("schedule.executor.maxworkthread." + messageType, 20);
    }
}
