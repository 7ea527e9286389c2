/*
 * Stand-in for the calc node's requirement org merge: rebuilds the context's requirement table
 * with the rows of each supply org merged into one block, the orgs in the order they first
 * appear and each org's rows in table order.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

public class MRPReqOrgMergeRule {

    private final IMRPEnvProvider ctx;

    public MRPReqOrgMergeRule(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public void execute() {
        RequirementDataTable reqData = ctx.requireDatas();
        Map<Object, List<RowData>> byOrg = new LinkedHashMap<>();
        for (int i = 0; i < reqData.size(); i++) {
            RowData row = reqData.fetchRow(i);
            byOrg.computeIfAbsent(row.getValue(RequireField.SUPPLYORGUNIT.getName()), k -> new ArrayList<>()).add(row);
        }
        List<RowData> rows = new ArrayList<>(reqData.size());
        for (List<RowData> orgRows : byOrg.values()) {
            rows.addAll(orgRows);
        }
        // the views keep their values, so the table can be refilled from them after clearing
        reqData.clear();
        reqData.fill(rows.toArray(new RowData[0]));
    }
}
