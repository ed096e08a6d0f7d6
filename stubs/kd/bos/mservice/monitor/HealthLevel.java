// 平台替身：实例健康级别
package kd.bos.mservice.monitor;

public enum HealthLevel {
    NORMAL, ERROR;

    public int getLevel() {
        return ordinal();
    }
}
