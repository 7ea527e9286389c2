/*
 * Stand-in for the calc node service: takes the events that the control node's event manager
 * publishes (called on a pool thread), records each one in the Journal ("event": type and params
 * as sorted JSON) and answers it with the counts its work reports. An event whose param
 * KEY_CUSTOM_CLASS_NAME names an IEventResolver is run by that class on a copy of the run's
 * context; other events go to the handler registered for their class, or answer with no counts.
 */
package kd.mmc.mrp.calcnode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Journal;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPUtil;

public final class CalcNode {

    /** Work per event class: returns the counts the answer carries (e.g. "RESPONSE_DATA_COUNT"). */
    private static final Map<Class<? extends MRPEvent>, BiFunction<IMRPEnvProvider, MRPEvent, Map<String, Integer>>> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent.class, MRPDataBalanceHandler::handle);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.MRPPlanOrderAfterProcessEvent.class, MRPPlanOrderAfterProcessHandler::handle);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.edc.EDCCalcEvent.class, EdcCalcHandler::handle);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.MRPDataSaveRecordEvent.class, MRPDataSaveRecordHandler::handle);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSDataBalanceEvent.class, ASSCalcHandlers::dataBalance);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSCreateMaterialDetail4OrderEvent.class, ASSCalcHandlers::orderDetail);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSCreateMaterialDetailEvent.class, ASSCalcHandlers::demandDetail);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSRestoreReCalcDetailEvent.class, ASSCalcHandlers::restore);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSMarkKeyPart4MftEvent.class, ASSReportHandlers::markKeyPart4Mft);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSCalcNetAddEvent.class, ASSReportHandlers::calcNetAdd);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSMaterialtAssshortEvent.class, ASSReportHandlers::materialAssshort);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSCreateProjectAssshortEvent.class, ASSReportHandlers::projectAssshort);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSCreateProjectRPTEvent.class, ASSReportHandlers::projectRPT);
        HANDLERS.put(kd.mmc.mrp.framework.mq.event.ass.ASSMaterialRPTEvent.class, ASSReportHandlers::materialRPT);
    }

    private CalcNode() {
    }

    /** Handles one event and returns the counts of its answer; an exception fails the event. */
    public static Map<String, Integer> handle(IMRPEnvProvider ctx, MRPEvent event) {
        Journal.record("event", event.getClass().getSimpleName() + " " + paramsJson(event));
        Object className = event.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME);
        IEventResolver resolver = className == null ? null : resolver(className.toString());
        if (resolver != null) {
            // A calc node has its own copy of the run's context (same context id and cache).
            resolver.execute(event, MRPUtil.clone(ctx));
            return Collections.emptyMap();
        }
        BiFunction<IMRPEnvProvider, MRPEvent, Map<String, Integer>> handler = HANDLERS.get(event.getClass());
        return handler == null ? Collections.emptyMap() : handler.apply(ctx, event);
    }

    private static String paramsJson(MRPEvent event) {
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<MultiThreadCacheKey, Object> entry : event.getParams().entrySet()) {
            sorted.put(entry.getKey().name(), entry.getValue());
        }
        return JSON.toJSONString(sorted);
    }

    /** A new instance of the named class when it is an IEventResolver, else null. */
    private static IEventResolver resolver(String className) {
        try {
            Class<?> cls = Class.forName(className);
            if (!IEventResolver.class.isAssignableFrom(cls)) {
                return null;
            }
            return (IEventResolver) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create event resolver " + className, e);
        }
    }
}
