/*
 * Stand-in for the calc node's dependent-requirement step, as far as the control node uses it:
 * finding the BOM of a demand and the date its children are needed. The BOM is an entry row of
 * the run's BOM table whose parent material is the demand's, of the demand's supply org (else its
 * production org) when the table has a BOM of that org.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

public class MRPMDependentReqNewStep {

    private final IMRPEnvProvider ctx;

    public MRPMDependentReqNewStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** The BOM-table row of the demand's BOM (an entry of it), or -1 when there is none. */
    public int findBOM(RequireRowData reqData, BigDecimal qty) {
        Object material = reqData.getValue(RequireField.MATERIAL.getName());
        if (material == null) {
            return -1;
        }
        Object org = reqData.getValue(RequireField.SUPPLYORGUNIT.getName());
        if (org == null) {
            org = reqData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
        }
        BOMStructDataTable bomTbl = ctx.bomDatas();
        List<Integer> rows = bomTbl.getCol(BOMField.MATERIAL.getName()).get(material);
        rows.removeIf(idx -> bomTbl.getValue(BOMField.ENTRYMATERIAL.getName(), idx) == null);
        for (Integer idx : rows) {
            if (org == null || Objects.equals(String.valueOf(org), String.valueOf(bomTbl.getValue(BOMField.ORG.getName(), idx)))) {
                return idx;
            }
        }
        return rows.isEmpty() ? -1 : rows.get(0);
    }

    /**
     * The date the demand's children are needed: no lead times are kept here, so it is the
     * demand's own date, written as its kitting date (CPSDATE) when it has none.
     */
    public void calcDate(RequireRowData reqData, BigDecimal qty) {
        if (reqData.getValue(RequireField.CPSDATE.getName()) == null) {
            reqData.update(RequireField.CPSDATE.getName(), reqData.getValue(RequireField.DATE.getName()));
        }
    }
}
