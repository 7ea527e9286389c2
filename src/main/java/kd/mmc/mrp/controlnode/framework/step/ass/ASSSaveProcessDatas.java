/*
 * Saves calculated details to the form mrp_assdetail with the argument "ass", adding the count
 * that saveCalcDetails returns to the step's data amount.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.RunLogModel;

public class ASSSaveProcessDatas extends AbstractMRPStep {
    public ASSSaveProcessDatas(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * Returns null, so this step supplies no description text.
     */
    @Override
    public String getStepDesc(Locale locale) { return null; }

    @Override
    protected void innerExecute() {
        RunLogModel service = ctx.getService(RunLogModel.class);
        this.dataAmount += service.saveCalcDetails("mrp_assdetail", "ass");
    }

    /**
     * Points to the same form the details are saved into.
     */
    @Override
    public String getAssociateForm() { return "mrp_assdetail"; }
}
