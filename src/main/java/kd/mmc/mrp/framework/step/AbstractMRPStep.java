/*
 * Base of the MRP steps. execute() runs the step body (innerExecute) and, when the step has its
 * own entry in the run log, writes the outcome there: the status, the amount of data processed,
 * the time taken in minutes and the end time. A failure is written as well and thrown on.
 */
package kd.mmc.mrp.framework.step;

import java.util.Date;
import java.util.Locale;

import kd.bos.cache.ThreadCache;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public abstract class AbstractMRPStep implements IMRPStep {

    protected IMRPEnvProvider ctx;

    /** The recorder of this step's log entry. */
    protected IMRPExecuteLogRecorder lr;

    /** This step's index in the run log, the parent of its sub-steps. */
    protected int stepIdx;

    /** The amount of data the step processed, shown in its log entry. */
    protected int dataAmount;

    /** The node name from the business plan, if any. */
    private String nodeName;

    /** True once the step has its own log entry. */
    protected boolean logged;

    protected AbstractMRPStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
        this.lr = ctx.createLogRecorder();
    }

    public abstract String getStepDesc(Locale locale);

    protected abstract void innerExecute();

    /** The form whose records this step produces, linked from its log entry; null for none. */
    public String getAssociateForm() {
        return null;
    }

    @Override
    public void setStepDescByNodeName(String name) {
        this.nodeName = name;
    }

    /** The node name, else the step's own description, else its class name. */
    private String getStepDescription() {
        if (nodeName != null && !nodeName.isEmpty()) {
            return nodeName;
        }
        String desc = getStepDesc(Locale.getDefault());
        return desc == null ? getClass().getSimpleName() : desc;
    }

    @Override
    public void createStepLog(int index, int percent) {
        stepIdx = index;
        logged = true;
        lr.createStepLog(index, getStepDescription(), percent);
        if (getAssociateForm() != null) {
            lr.updateStepLog("entryassociateform", getAssociateForm());
        }
        lr.saveStepLog(false);
    }

    @Override
    public void execute() {
        long start = System.currentTimeMillis();
        try {
            innerExecute();
        } catch (RuntimeException | Error e) {
            endStepLog(e instanceof MRPManuStopException ? MRPExecuteStatus.MANU_STOP : MRPExecuteStatus.ERROR_STOP,
                    e.getMessage() == null ? e.toString() : e.getMessage(), start);
            throw e;
        }
        // A step may park its error in the thread cache instead of throwing it.
        Object parked = ThreadCache.get("exception");
        if (parked instanceof Throwable) {
            endStepLog(MRPExecuteStatus.ERROR_STOP, ((Throwable) parked).getMessage(), start);
        } else {
            endStepLog(MRPExecuteStatus.FINISHED, null, start);
        }
    }

    private void endStepLog(MRPExecuteStatus status, String message, long start) {
        if (!logged) {
            return;
        }
        lr.updateStepLog("entryresult", status.getAlias());
        lr.updateStepLog("entryprocessdata", dataAmount);
        lr.updateStepLog("entryoperatmin", Math.round((System.currentTimeMillis() - start) / 600.0) / 100.0);
        lr.updateStepLog("entryendtime", new Date());
        if (message != null) {
            lr.updateStepLog("entrydetailmsg", message);
        }
        lr.saveStepLog(false);
    }
}
