/*
 * Stand-in for the calc node's step that prepares the quantities by supply org before netting: a
 * requirement row without a supply org is served by its production org (else the run's plan
 * org), and a supply row without an original quantity keeps its quantity as the original one.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class MRPCalQty4SupplyOrgStep extends AbstractMRPStep {

    public MRPCalQty4SupplyOrgStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return "MRPCalQty4SupplyOrgStep";
    }

    @Override
    protected void innerExecute() {
        RequirementDataTable requireTbl = ctx.requireDatas();
        String planOrg = ctx.getRunLogPlanOrgId();
        for (int i = 0; i < requireTbl.size(); i++) {
            if (requireTbl.getValue(RequireField.SUPPLYORGUNIT.getName(), i) == null) {
                Object org = requireTbl.getValue(RequireField.PRODUCTIONORGUNIT.getName(), i);
                requireTbl.updateValue(RequireField.SUPPLYORGUNIT.getName(), i,
                    org != null ? org : planOrg == null ? null : Long.valueOf(planOrg));
            }
        }
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        for (int i = 0; i < supplyTbl.size(); i++) {
            if (supplyTbl.getValue(SupplyField.ORIGINQTY.getName(), i) == null) {
                supplyTbl.updateValue(SupplyField.ORIGINQTY.getName(), i,
                    supplyTbl.getValue(SupplyField.QTY.getName(), i));
            }
        }
    }
}
