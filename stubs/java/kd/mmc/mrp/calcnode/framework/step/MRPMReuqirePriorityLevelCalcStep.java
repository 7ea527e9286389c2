/*
 * Stand-in for the calc node's requirement priority step: writes the priority of each requirement
 * row into __PRIORITY_LEVEL__ (a higher value is served first). Recalculated, the priority follows
 * the requirement date: the earliest date gets the highest value. Inherited, a row keeps the
 * priority it came with and a row without one gets 0.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPMReuqirePriorityLevelCalcStep extends AbstractMRPStep {

    private final boolean inherit;

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx) {
        this(ctx, false);
    }

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx, boolean inherit) {
        super(ctx);
        this.inherit = inherit;
    }

    @Override
    public String getStepDesc(Locale locale) {
        return "MRPMReuqirePriorityLevelCalcStep";
    }

    @Override
    protected void innerExecute() {
        RequirementDataTable requireTbl = ctx.requireDatas();
        String col = RequireField.__PRIORITY_LEVEL__.name();
        if (inherit) {
            for (int i = 0; i < requireTbl.size(); i++) {
                if (requireTbl.getValue(col, i) == null) {
                    requireTbl.updateValue(col, i, 0);
                }
            }
            return;
        }
        List<Integer> rows = new ArrayList<>(requireTbl.size());
        for (int i = 0; i < requireTbl.size(); i++) {
            rows.add(i);
        }
        rows.sort(Comparator.comparingLong(
            i -> MRPUtil.convert(requireTbl.getValue(RequireField.DATE.getName(), i), Long.MAX_VALUE)));
        for (int rank = 0; rank < rows.size(); rank++) {
            requireTbl.updateValue(col, rows.get(rank), rows.size() - rank);
        }
    }
}
