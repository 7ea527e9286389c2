/*
 * Saves requirement-supply mappings of an allocation balance as allocation plans
 * (mrp_allocationplan) of the run: a plan moves a material from the supply's org (outorg) to the
 * requirement's supply org (inorg), with one entry per mapping naming the requirement and supply
 * bills, the qty and the requirement date. With mergeByOrg the mappings of the same material and
 * org pair share one plan; otherwise each mapping is a plan of its own.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.CalcBalanceDetails.Mapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

public class AllocIssueSave {

    private static final String ENTITY = "mrp_allocationplan";

    private final IMRPEnvProvider ctx;

    private final boolean mergeByOrg;

    private final List<Mapping> mappings = new ArrayList<>();

    public AllocIssueSave(IMRPEnvProvider ctx, boolean mergeByOrg) {
        this.ctx = ctx;
        this.mergeByOrg = mergeByOrg;
    }

    public void addMappings(List<Mapping> list) {
        mappings.addAll(list);
    }

    /** Saves the plans of the mappings added so far; returns how many plans were saved. */
    public int save() {
        Map<String, DynamicObject> plans = new LinkedHashMap<>();
        for (Mapping m : mappings) {
            RequireRowData req = m.getRequire();
            RowData sup = m.getSupply();
            Object material = req.getValue(RequireField.MATERIAL.getName());
            Object outOrg = sup.getValue(SupplyField.SUPPLYORGUNIT.getName());
            Object inOrg = req.getValue(RequireField.SUPPLYORGUNIT.getName());
            String key = mergeByOrg ? material + "/" + outOrg + "/" + inOrg : String.valueOf(plans.size());
            DynamicObject plan = plans.computeIfAbsent(key, k -> newPlan(material, outOrg, inOrg));
            plan.set("qty", plan.getBigDecimal("qty").add(m.getQty()));

            DynamicObject entry = plan.getDynamicObjectCollection("entryentity").addNew();
            entry.set("reqbillentity", req.getValue(RequireField.BILL_ENTITY.getName()));
            entry.set("reqbillno", req.getValue(RequireField.BILLNUMBER.getName()));
            entry.set("reqbillentryid", req.getValue(RequireField.BILLENTRYID.getName()));
            entry.set("supbillentity", sup.getValue(SupplyField.BILL_ENTITY.getName()));
            entry.set("supbillid", sup.getValue(SupplyField.BILLID.getName()));
            entry.set("supbillentryid", sup.getValue(SupplyField.BILLENTRYID.getName()));
            entry.set("qty", m.getQty());
            Long date = req.getLong(RequireField.DATE.getName());
            entry.set("date", date == null ? null : new Date(date));
        }
        mappings.clear();
        if (!plans.isEmpty()) {
            SaveServiceHelper.save(plans.values().toArray(new DynamicObject[0]));
        }
        return plans.size();
    }

    private DynamicObject newPlan(Object material, Object outOrg, Object inOrg) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        plan.set("runlog", ctx.getRunLog().getPkValue());
        plan.set("material", material);
        plan.set("outorg", outOrg);
        plan.set("inorg", inOrg);
        plan.set("qty", BigDecimal.ZERO);
        return plan;
    }
}
