// 平台替身：集群健康，由上报的实例健康级别计算；未上报的实例视为健康
package kd.bos.mservice.monitor.healthmanage.cluster;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.monitor.HealthLevel;

public class ClusterHealth {

    //实例 -> 应用
    private static final Map<String, String> apps = new ConcurrentHashMap<>();
    //实例 -> 健康级别
    private static final Map<String, Integer> levels = new ConcurrentHashMap<>();

    public static void report(String appName, String instanceId, HealthLevel level) {
        apps.put(instanceId, appName);
        levels.put(instanceId, level.getLevel());
    }

    public static int getHealth(String instanceId) {
        return levels.getOrDefault(instanceId, HealthLevel.NORMAL.getLevel());
    }

    //应用 -> 健康级别 -> 实例数量
    public static Map<String, Map<Integer, AtomicInteger>> getClusterApplicationHealth() {
        Map<String, Map<Integer, AtomicInteger>> result = new HashMap<>();
        apps.forEach((instanceId, app) -> result.computeIfAbsent(app, k -> new HashMap<>())
                .computeIfAbsent(levels.get(instanceId), k -> new AtomicInteger()).incrementAndGet());
        return result;
    }
}
