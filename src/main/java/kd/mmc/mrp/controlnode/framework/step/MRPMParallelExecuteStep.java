/*
 * Runs a business plan diagram that fans out: each node starts once all its source nodes have
 * ended, nodes that do not depend on each other run at the same time on pool threads. Each node's
 * step gets its own log entry, numbered on from this step's index; a node without a step is
 * passed through. After a failure no further node starts, the running ones are awaited and the
 * first failure is thrown.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.framework.step.IMRPStep;

public class MRPMParallelExecuteStep extends AbstractMRPStep {

    private final Map<String, Set<String>> targetRelations;
    private final Map<String, Set<String>> sourceRelations;
    /** Node id -> step; null for a node without a step. */
    private final Map<String, IMRPStep> steps;
    private final Set<String> nodes = new HashSet<>();
    private final int innerSteps;

    private final Object lock = new Object();
    /** Node id -> number of its sources not yet ended. */
    private final Map<String, Integer> pending = new HashMap<>();
    private int running;
    private int ended;
    private int started;
    private Throwable failure;
    private int startPercent;
    private int endPercent;

    public MRPMParallelExecuteStep(IMRPEnvProvider ctx, Map<String, Set<String>> targetRelations,
            Map<String, Set<String>> sourceRelations, Map<String, IMRPStep> steps) {
        super(ctx);
        this.targetRelations = targetRelations;
        this.sourceRelations = sourceRelations;
        this.steps = steps;
        nodes.addAll(steps.keySet());
        innerSteps = (int) steps.values().stream().filter(Objects::nonNull).count();
        // Placed right after the run start until the runner logs it.
        stepIdx = 2;
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("并行执行", "MRPMParallelExecuteStep_0", "mmc-mrp-mservice-controlnode");
    }

    /**
     * The index the run's next step gets: the inner steps take the indexes from this step's own
     * index on, so with the run start before it this is the run's step count up to here plus one.
     */
    public int getInnerStepCount() {
        return stepIdx + innerSteps;
    }

    /** This step has no entry of its own: its inner steps share its index range and progress span. */
    @Override
    public void createStepLog(int index, int percent) {
        stepIdx = index;
        Object pro = ctx.getRunLog().get("calculatepro");
        startPercent = pro instanceof Number ? ((Number) pro).intValue() : 0;
        endPercent = percent;
    }

    @Override
    protected void innerExecute() {
        synchronized (lock) {
            for (String node : nodes) {
                Set<String> sources = sourceRelations.getOrDefault(node, Collections.emptySet());
                pending.put(node, (int) sources.stream().filter(nodes::contains).count());
            }
            for (String node : nodes) {
                if (pending.get(node) == 0) {
                    start(node);
                }
            }
            while (running > 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the parallel steps.", e);
                }
            }
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            if (failure != null) {
                throw new IllegalStateException(failure);
            }
            if (ended < nodes.size()) {
                throw new MRPBizException(new ErrorCode(MRPMParallelExecuteStep.class.getSimpleName(),
                        ResManager.loadKDString("业务方案流程图存在循环，部分节点无法执行。", "MRPMParallelExecuteStep_1",
                                "mmc-mrp-mservice-controlnode")));
            }
        }
    }

    /** Holding the lock. */
    private void start(String node) {
        running++;
        ThreadPools.executeOnceIncludeRequestContext("MRPParallelStep-" + ctx.getRunLogNumber() + "-" + node,
                () -> runNode(node));
    }

    private void runNode(String node) {
        Throwable error = null;
        try {
            IMRPStep step = steps.get(node);
            int idx = 0;
            int percent = 0;
            synchronized (lock) {
                if (step != null && failure == null) {
                    idx = stepIdx + started;
                    started++;
                    percent = startPercent + (endPercent - startPercent) * started / innerSteps;
                }
            }
            if (idx > 0) {
                ThreadCache.remove("exception");
                step.createStepLog(idx, percent);
                ctx.testEnvStatus();
                step.execute();
                Object parked = ThreadCache.get("exception");
                if (parked instanceof Throwable) {
                    ThreadCache.remove("exception");
                    error = (Throwable) parked;
                }
            }
        } catch (Throwable e) {
            error = e;
        }
        synchronized (lock) {
            ended++;
            if (error != null && failure == null) {
                failure = error;
            }
            if (failure == null) {
                for (String target : targetRelations.getOrDefault(node, Collections.emptySet())) {
                    if (nodes.contains(target) && pending.merge(target, -1, Integer::sum) == 0) {
                        start(target);
                    }
                }
            }
            running--;
            lock.notifyAll();
        }
    }
}
