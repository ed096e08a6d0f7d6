// 平台替身：当前实例信息，取自系统属性
package kd.bos.instance;

public class Instance {

    public static String getInstanceId() {
        return System.getProperty("instance.id", "schedule-1");
    }

    public static String getAppName() {
        return System.getProperty("instance.appName", "schedule");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("instance.appSplit");
    }

    public static String[] getAppIds() {
        String appIds = System.getProperty("instance.appIds");
        return appIds == null ? null : appIds.split(",");
    }
}
