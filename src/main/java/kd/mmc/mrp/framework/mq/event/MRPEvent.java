/*
 * A unit of work the control node sends to a calc node. It carries its params, a unique event id
 * given at construction, and, as the steps set them, the run's context id and the log recorder and
 * sub-step index of the step that sent it. The event's class tells the calc node which work to do.
 */
package kd.mmc.mrp.framework.mq.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public abstract class MRPEvent {

    private final String eventId = UUID.randomUUID().toString();

    private final Map<MultiThreadCacheKey, Object> params = new LinkedHashMap<>();

    private String mrpContextId;

    private IMRPExecuteLogRecorder recorder;

    private int subStepIdx;

    public String getEventId() {
        return eventId;
    }

    /** A later call with the same key replaces the value. */
    public void setParam(MultiThreadCacheKey key, Object value) {
        params.put(key, value);
    }

    public Object getParam(MultiThreadCacheKey key) {
        return params.get(key);
    }

    public Map<MultiThreadCacheKey, Object> getParams() {
        return params;
    }

    public void setMrpContextId(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    public void setRecorder(IMRPExecuteLogRecorder recorder) {
        this.recorder = recorder;
    }

    public void setSubStepIdx(int subStepIdx) {
        this.subStepIdx = subStepIdx;
    }
}
