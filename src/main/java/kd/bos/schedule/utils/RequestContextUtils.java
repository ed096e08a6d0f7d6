/*
 * Copies tenant and account ids from a RequestContext onto a message, replacing what it held.
 */
package kd.bos.schedule.utils;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.MessageInfo;

public class RequestContextUtils {

    public static void fillContext(MessageInfo message, RequestContext rc) {
        message.setTenantId(rc.getTenantId());
        message.setAccountId(rc.getAccountId());
    }
}
