/*
 * Stand-in for the calc node's kitting (CPS) resolver that turns work-in-progress supply into
 * requirements, for one material (KEY_MATERIAL_ID) of one order entity (KEY_ENTITY_NUMBER). Each
 * order of the run's supply table with that material and entity (in a selected-bill plan only the
 * selected order entries) becomes a requirement row that stands for the order to be kitted
 * (__ISONWORK__ and __IS_CALC_REQUIRE__ set): its bill, entry and org are the order's; the fields
 * the plan's WIP-to-requirement settings (wipbillfields: bill field transfers of the order entity,
 * srcfield -> tarfield) map are read from the order bill. The rows go to the run's cache
 * (MRPDataLoader.cacheRows), and the order entry ids to getCPSOrderEntryIds(event id).
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.MRPDataLoader;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class CPSWIPSupply2RequireResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        String material = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        String entity = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER));
        boolean isSelectBillPlan = MRPUtil.convert(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN),
            Boolean.FALSE);
        Set<String> selected = isSelectBillPlan ? selectedEntries(ctx, entity) : null;
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // order entry id -> supply row of the order
        Map<Object, Integer> orders = new LinkedHashMap<>();
        for (Integer idx : supplyTbl.getMaterialRows(material)) {
            Object entryId = supplyTbl.getValue(SupplyField.BILLENTRYID.getName(), idx);
            if (entryId != null && entity.equals(supplyTbl.getValue(SupplyField.BILL_ENTITY.getName(), idx))
                && (selected == null || selected.contains(entryId.toString()))) {
                orders.put(entryId, idx);
            }
        }
        DynamicObject transfer = wipTransfer(ctx, entity);
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        Map<Object, DynamicObject> orderRows = transfer == null ? new HashMap<>() : readOrders(transfer, entity, orders.keySet());
        List<Object[]> rows = new ArrayList<>(orders.size());
        for (Map.Entry<Object, Integer> order : orders.entrySet()) {
            int idx = order.getValue();
            Object[] values = new Object[colIdx.size()];
            values[colIdx.get(RequireField.MATERIAL.getName())] = supplyTbl.getValue(SupplyField.MATERIAL.getName(), idx);
            values[colIdx.get(RequireField.QTY.getName())] = supplyTbl.getValue(SupplyField.QTY.getName(), idx);
            values[colIdx.get(RequireField.DATE.getName())] = supplyTbl.getValue(SupplyField.DATE.getName(), idx);
            DynamicObject orderRow = orderRows.get(order.getKey());
            if (orderRow != null) {
                for (DynamicObject map : transfer.getDynamicObjectCollection("entryentity")) {
                    Integer col = colIdx.get("ENTRYENTITY." + map.getString("tarfield").toUpperCase());
                    if (col != null) {
                        values[col] = map.getString("srcfield") == null ? map.get("constvalue")
                            : orderRow.get(map.getString("srcfield"));
                    }
                }
            }
            values[colIdx.get(RequireField.BILL_ENTITY.getName())] = entity;
            values[colIdx.get(RequireField.BILLID.getName())] = supplyTbl.getValue(SupplyField.BILLID.getName(), idx);
            values[colIdx.get(RequireField.BILLNUMBER.getName())] = supplyTbl.getValue(SupplyField.BILLNUMBER.getName(), idx);
            values[colIdx.get(RequireField.BILLENTRYID.getName())] = order.getKey();
            values[colIdx.get(RequireField.BILLENTRYSEQ.getName())] =
                supplyTbl.getValue(SupplyField.BILLENTRYSEQ.getName(), idx);
            values[colIdx.get(RequireField.PRODUCTIONORGUNIT.getName())] =
                supplyTbl.getValue(SupplyField.SUPPLYORGUNIT.getName(), idx);
            values[colIdx.get(RequireField.SUPPLYORGUNIT.getName())] =
                supplyTbl.getValue(SupplyField.SUPPLYORGUNIT.getName(), idx);
            values[colIdx.get(RequireField.__ISONWORK__.getName())] = Boolean.TRUE;
            values[colIdx.get(RequireField.__IS_CALC_REQUIRE__.getName())] = Boolean.TRUE;
            values[colIdx.get(CommonField.__MODEL_NUMBER__.name())] =
                transfer == null ? entity : transfer.getString("number");
            rows.add(values);
        }
        if (!rows.isEmpty()) {
            Map<String, List<Object[]>> byMaterial = new HashMap<>(1);
            byMaterial.put(material, rows);
            MRPDataLoader.cacheRows(ctx, transfer == null ? entity : transfer.getString("id"), event.getEventId(),
                true, byMaterial);
        }
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(event.getEventId()),
            JSON.toJSONString(orders.keySet()));
    }

    /** Entry ids (planned orders: bill ids) of the selected bills. */
    private static Set<String> selectedEntries(IMRPEnvProvider ctx, String entity) {
        Set<String> ids = new HashSet<>();
        for (String json : MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills").values()) {
            for (Object[] row : JSON.parseArray(json, Object[].class)) {
                Object id = "mrp_planorder".equals(entity) ? row[0] : row[1];
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        }
        return ids;
    }

    /** The plan's WIP-to-requirement field transfer of the order entity, or null. */
    private static DynamicObject wipTransfer(IMRPEnvProvider ctx, String entity) {
        for (Object setting : ctx.getService(PlanModel.class).getWipSupply2Require()) {
            Object id = setting instanceof DynamicObject ? ((DynamicObject) setting).getPkValue() : setting;
            DynamicObject transfer = BusinessDataServiceHelper.loadSingle(id, "mrp_billfieldtransfer");
            if (transfer != null && entity.equals(transfer.getString("srcbill"))) {
                return transfer;
            }
        }
        return null;
    }

    /** The order bill's entries (id -> row with the transfer's source fields). */
    private static Map<Object, DynamicObject> readOrders(DynamicObject transfer, String entity, Set<Object> entryIds) {
        Set<String> fields = new LinkedHashSet<>();
        String entry = null;
        for (DynamicObject map : transfer.getDynamicObjectCollection("entryentity")) {
            String src = map.getString("srcfield");
            if (src != null && !src.trim().isEmpty()) {
                fields.add(src.trim());
                if (src.indexOf('.') > 0) {
                    entry = src.substring(0, src.indexOf('.'));
                }
            }
        }
        String idField = entry == null ? "id" : entry + ".id";
        fields.add(idField);
        Map<Object, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, String.join(",", fields),
            new QFilter[]{new QFilter(idField, "in", entryIds)})) {
            rows.put(row.get(idField), row);
        }
        return rows;
    }
}
