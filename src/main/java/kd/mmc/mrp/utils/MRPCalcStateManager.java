/*
 * Watches one run from the control node (the master). Its check thread reads the run's state
 * every half second through the registered environment: when the user asked the run to stop (the
 * stored run log was set to the manual-stop status), it calls manuTerminated once; when the check
 * itself fails, it keeps the error and calls workerTerminated.
 */
package kd.mmc.mrp.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

public class MRPCalcStateManager {

    private static final Log logger = LogFactory.getLog(MRPCalcStateManager.class);

    private static final long CHECK_MILLIS = 500;

    private final String mrpContextId;

    private final CallBack callback;

    private volatile boolean masterTerminated;

    private volatile boolean stopped;

    private volatile Throwable terminatedException;

    private Thread checker;

    public MRPCalcStateManager(String mrpContextId, CallBack callback) {
        this.mrpContextId = mrpContextId;
        this.callback = callback;
    }

    public synchronized void startMasterCheckThread() {
        checker = new Thread(this::check, "MRPMasterCheck-" + mrpContextId);
        checker.setDaemon(true);
        checker.start();
    }

    private void check() {
        while (!stopped && !masterTerminated) {
            IMRPEnvProvider ctx = MRPCalcManager.getContext(mrpContextId);
            if (ctx != null) {
                try {
                    ctx.testEnvStatus();
                } catch (MRPManuStopException e) {
                    logger.warn(String.format("ctxid: %s, stop requested", mrpContextId));
                    callback.manuTerminated();
                    return;
                } catch (RuntimeException e) {
                    logger.error(String.format("ctxid: %s, run state check failed", mrpContextId), e);
                    terminatedException = e;
                    callback.workerTerminated();
                    return;
                }
            }
            try {
                Thread.sleep(CHECK_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The error kept when the run was found terminated abnormally, else null. */
    public Throwable getTerminatedException() {
        return terminatedException;
    }

    /** Records that the master has finished; the check ends. */
    public void setMasterTerminated() {
        masterTerminated = true;
    }

    public synchronized void stopMasterWorker() {
        stopped = true;
        if (checker != null) {
            checker.interrupt();
        }
    }

    public static void doFullGC() {
        System.gc();
    }

    /** What the master hears about the run. */
    public interface CallBack {

        void masterLost();

        void masterTerminated();

        void workerTerminated();

        void manuTerminated();
    }
}
