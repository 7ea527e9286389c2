/*
 * Base of the MRP runners. run(env) registers the run's environment, takes the mutex of the run's
 * plan, prepares the steps and hands them to calc. A plan holds one run at a time: a second run of
 * a plan that is running is refused, and its run log ends as an error stop with the reason. The
 * mutex is kept in this node, keyed by plan entity and plan id.
 */
package kd.mmc.mrp.framework.runner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public abstract class AbstractMRPRunner {

    private static final Log logger = LogFactory.getLog(AbstractMRPRunner.class);

    /** "<plan entity>#<plan id>" -> context id of the run holding the plan. */
    private static final Map<String, String> MUTEX = new ConcurrentHashMap<>();

    protected IMRPEnvProvider ctx;

    /** The mutex key this runner holds, null when it holds none. */
    private String mutexKey;

    public void run(IMRPEnvProvider env) {
        this.ctx = env;
        MRPCalcManager.registContext(env);
        String planId = env.getPlanId();
        if (planId != null) {
            String entity = env.getRunLog().getString("plangramentity");
            String key = mutexKey(planId, entity);
            String holder = MUTEX.putIfAbsent(key, env.getMRPContextId());
            if (holder != null) {
                refuse(key, holder);
                return;
            }
            mutexKey = key;
        }
        try {
            calc(prepareCalcSteps());
        } catch (RuntimeException | Error e) {
            // The run never reached its worker: end the log and free the plan here.
            logger.error("AbstractMRPRunner: run " + env.getRunLogNumber() + " failed to start", e);
            releaseMutex();
            env.createLogRecorder().endRunLog(MRPExecuteStatus.ERROR_STOP,
                    e.getMessage() == null ? e.toString() : e.getMessage());
            MRPCalcManager.removeContext(env.getMRPContextId());
            throw e;
        }
    }

    private void refuse(String key, String holder) {
        logger.warn(String.format("ctxid: %s, plan %s is held by run %s, run refused", ctx.getMRPContextId(), key,
                holder));
        String msg = ResManager.loadKDString("该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                "AbstractMRPRunner_0", "mmc-mrp-mservice-controlnode");
        ctx.createLogRecorder().endRunLog(MRPExecuteStatus.ERROR_STOP, msg);
        MRPCalcManager.removeContext(ctx.getMRPContextId());
    }

    protected abstract List<IMRPStep> prepareCalcSteps();

    /** Starts the worker that executes the steps. */
    protected abstract void calc(List<IMRPStep> steps);

    /** Sets up the listener of the run's MQ control queue (runs by MQ only). */
    public abstract void initMRPControllerMQ();

    /** Frees the plan's mutex if this runner holds it. */
    public void releaseMutex() {
        if (mutexKey != null) {
            MUTEX.remove(mutexKey, ctx.getMRPContextId());
            mutexKey = null;
        }
    }

    /** Frees the plan's mutex whoever holds it, so a stuck plan can run again. */
    public static void clearMutexByPlanId(String planId, String entityName) {
        String holder = MUTEX.remove(mutexKey(planId, entityName));
        if (holder != null) {
            logger.warn(String.format("mutex of plan %s (%s) cleared, held by run %s", planId, entityName, holder));
        }
    }

    private static String mutexKey(String planId, String entityName) {
        return (entityName == null ? "" : entityName) + "#" + planId;
    }
}
