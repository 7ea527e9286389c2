/*
 * Stand-in for the calc node's data balance step: the context's requirements, in table order,
 * take the available qty of their material's supplies, those of the requirement's supply org
 * first (SupplymentDataTable.sortByPriority). Each take lowers the requirement's and the supply's
 * QTY and is recorded as a mapping in the context's balance details.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;

import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.CalcBalanceDetails;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPMDataBalanceStep {

    private final IMRPEnvProvider ctx;

    public MRPMDataBalanceStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public Object execute() {
        RequirementDataTable requires = ctx.requireDatas();
        SupplymentDataTable supplies = ctx.supplyDatas();
        CalcBalanceDetails details = ctx.calcBalanceDetails();
        String reqQty = RequireField.QTY.getName();
        String supQty = SupplyField.QTY.getName();
        for (int i = 0; i < requires.size(); i++) {
            RequireRowData req = requires.fetchRow(i);
            BigDecimal need = MRPUtil.convert(req.getValue(reqQty), BigDecimal.ZERO);
            if (need.signum() <= 0) {
                continue;
            }
            String material = req.getString(RequireField.MATERIAL.getName());
            for (Integer s : supplies.sortByPriority(req.getString(RequireField.SUPPLYORGUNIT.getName()),
                supplies.getMaterialRows(material), req.getString(RequireField.ENTRYREQUIRETYPE.getName()))) {
                RowData supply = supplies.fetchRow(s);
                BigDecimal left = MRPUtil.convert(supply.getValue(supQty), BigDecimal.ZERO);
                if (left.signum() <= 0) {
                    continue;
                }
                BigDecimal take = need.min(left);
                supply.update(supQty, left.subtract(take));
                need = need.subtract(take);
                details.addMapping(req, supply, take);
                if (need.signum() == 0) {
                    break;
                }
            }
            req.update(reqQty, need);
        }
        return new MRPDataBalanceResult();
    }
}
