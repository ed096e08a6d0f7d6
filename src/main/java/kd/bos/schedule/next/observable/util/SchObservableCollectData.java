/*
 * Records an observability event by logging tenant, account, module, event and the data as JSON at
 * info level.
 */
package kd.bos.schedule.next.observable.util;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SchObservableCollectData {

    private static final Log log = LogFactory.getLog(SchObservableCollectData.class);

    public static void collectData(String tenantId, String accountId, String module, String event, Object data) {
        log.info("Schedule***collect tenantId:{},accountId:{},module:{},event:{},data:{}",
                tenantId, accountId, module, event, JSON.toJSONString(data));
    }
}
