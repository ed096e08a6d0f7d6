/*
 * Parses a JSON JobInfo and dispatches it through a new JobDispatcherProxy on this node.
 */
package kd.bos.schedule.message.rpc;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.server.JobDispatcherProxy;

public class RPCHelper {

    //本节点充当master，由JobDispatcherProxy派发
    public static void dispatchToJobDispatch(String msg) {
        new JobDispatcherProxy().dispatch(JSON.parseObject(msg, JobInfo.class));
    }
}
