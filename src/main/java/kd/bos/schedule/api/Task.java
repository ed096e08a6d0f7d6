/*
 * Contract every job class meets: it is loaded by name and execute runs once per dispatch.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;

public interface Task {

    void execute(RequestContext rc, Map<String, Object> params);
}
