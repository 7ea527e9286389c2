/*
 * The last step of every run: writes the final status to its own entry and to the run log, with
 * progress 100 when the run finished or the error message when it stopped, and the end time.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class MRPMRunEnd extends AbstractMRPStep {

    /** Null when the run finished. */
    private final Throwable error;

    private final MRPExecuteStatus status;

    public MRPMRunEnd(IMRPEnvProvider ctx, Throwable error, MRPExecuteStatus status) {
        super(ctx);
        this.error = error;
        this.status = status;
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("运算结束", "MRPMRunEnd_0", "mmc-mrp-mservice-controlnode");
    }

    /** The entry gets the run's status rather than the step's own. */
    @Override
    public void execute() {
        innerExecute();
    }

    @Override
    protected void innerExecute() {
        String message = null;
        if (error != null) {
            message = error.getMessage() == null ? error.toString() : error.getMessage();
        }
        if (logged) {
            lr.updateStepLog("entryresult", status.getAlias());
            lr.updateStepLog("entryendtime", new Date());
            if (message != null) {
                lr.updateStepLog("entrydetailmsg", message);
            }
        }
        lr.endRunLog(status, message);
    }
}
