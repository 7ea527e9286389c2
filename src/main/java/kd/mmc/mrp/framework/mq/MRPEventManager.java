/*
 * The run's event manager. Each published event is handed to the calc node on a pool thread; the
 * answer's counts go to the DefaultOnResponse, and a handler error marks the run failed. The
 * manager counts the events still waiting for their answer, and wait4Response blocks until that
 * count is 0. A manual stop or a failure wakes the waiters at once, which then throw.
 * Counts and waits belong to the publishing thread: the branches of a fanned-out diagram run
 * their steps on threads of their own, so each step waits for and counts its own events only.
 */
package kd.mmc.mrp.framework.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.calcnode.CalcNode;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MRPEventManager implements IMRPEventManager {

    private static final Log logger = LogFactory.getLog(MRPEventManager.class);

    private final IMRPEnvProvider ctx;

    /** The events of each publishing thread: their counts and how many have not answered yet. */
    private final Map<Thread, Branch> branches = new HashMap<>();

    private static final class Branch {
        private final DefaultOnResponse onResponse = new DefaultOnResponse();
        private int pending;
    }

    private boolean manuTerminated;

    private boolean failed;

    private Throwable failure;

    private Class<?> controlConsumer;

    public MRPEventManager(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public void publishCalcEvent(MRPEvent event) {
        Branch branch;
        synchronized (this) {
            branch = branch();
            branch.pending++;
        }
        try {
            ThreadPools.executeOnceIncludeRequestContext("MRPCalcEvent-" + event.getEventId(), () -> answer(event, branch));
        } catch (RuntimeException e) {
            answered(branch);
            throw e;
        }
    }

    /** The calling thread's events. */
    private synchronized Branch branch() {
        return branches.computeIfAbsent(Thread.currentThread(), k -> new Branch());
    }

    /** Runs on a pool thread: the calc node handles the event and its answer is counted. */
    private void answer(MRPEvent event, Branch branch) {
        try {
            branch.onResponse.addStatsCount(CalcNode.handle(ctx, event));
        } catch (Throwable e) {
            logger.error(String.format("ctxid: %s, calc event %s failed", ctx.getMRPContextId(),
                    event.getClass().getSimpleName()), e);
            markFailed(event, e);
        } finally {
            answered(branch);
        }
    }

    private synchronized void answered(Branch branch) {
        branch.pending--;
        notifyAll();
    }

    @Override
    public void wait4Response() {
        wait4Response(false);
    }

    @Override
    public synchronized void wait4Response(boolean intermediate) {
        // An intermediate wait (between batches) waits the same way; the counts stay as they are.
        Branch branch = branch();
        while (branch.pending > 0 && !manuTerminated && !failed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for calc events.", e);
            }
        }
        if (manuTerminated) {
            throw new MRPManuStopException();
        }
        if (failed) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            throw new IllegalStateException("MRP calculation failed in a calc node or worker.", failure);
        }
    }

    @Override
    public DefaultOnResponse getOnResponse() {
        return branch().onResponse;
    }

    @Override
    public synchronized void markManuTerminated() {
        manuTerminated = true;
        notifyAll();
    }

    @Override
    public synchronized void markFailed(MRPEvent event, Throwable error) {
        // The first failure is the one reported.
        if (!failed) {
            failed = true;
            failure = error;
        }
        notifyAll();
    }

    @Override
    public synchronized void registControlQueue(IMRPEnvProvider ctx, Class<?> consumerClass) {
        // Answers come back in process, so the control queue is only recorded here.
        controlConsumer = consumerClass;
        logger.info(String.format("ctxid: %s, control queue registered, consumer %s", ctx.getMRPContextId(),
                consumerClass.getName()));
    }

    @Override
    public synchronized void destroyMRPControllerMQ(String mrpContextId) {
        if (controlConsumer != null) {
            logger.info(String.format("ctxid: %s, control queue destroyed", mrpContextId));
            controlConsumer = null;
        }
    }
}
