/*
 * Stand-in for the calc node's supply assessment (ASS) work: the handlers of the ASS events whose
 * results later control-node steps read back, each answering with DETAIL_COUNT.
 * - ASSDataBalanceEvent (one low-level code): per material of that code, its requirements take
 *   its supplies in date order; every match, and every unmet rest (planned in the require org),
 *   becomes a calculated detail row of the run (RunLogModel.CALC_DETAILS_KEY), with the
 *   requirement's replace plan, which ASSSaveProcessDatas saves into mrp_assdetail. A component
 *   requirement of an order keeps the order entry as innersupplyid and the order number as
 *   dependsourceno. The answer also counts the requirements and supplies of the level.
 * - ASSCreateMaterialDetail4OrderEvent (order ids) and ASSCreateMaterialDetailEvent (demand
 *   source numbers): one entry per order or number in the material detail head (KEY_PO_HEAD_ID),
 *   one sub-entry per detail row (the order's component rows, or the number's rows) with its top
 *   demand from the store's TOP_INFO (else the entry's material and org); a number's entry is an
 *   independent requirement; an order's component source numbers go to "childReqSrcNo".
 * - ASSRestoreReCalcDetailEvent: copies the before-detail entries into the after-detail head
 *   (KEY_SUM_TYPE), replacing the entries with the same id.
 */
package kd.mmc.mrp.calcnode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

final class ASSCalcHandlers {

    private static final String DETAIL_FIELDS = "entryentity.material material,entryentity.requireorg requireorg,"
            + "entryentity.supplyorg supplyorg,entryentity.llc llc,entryentity.qty qty,"
            + "entryentity.demanddate demanddate,entryentity.supplydate supplydate,"
            + "entryentity.reqsourcebillno reqsourcebillno,entryentity.billid billid,"
            + "entryentity.demandbillf7 demandbillf7,entryentity.supplybillid supplybillid,"
            + "entryentity.supplybillentryid supplybillentryid,entryentity.supplybillf7 supplybillf7,"
            + "entryentity.supplyadjustsourcebillno supplyadjustsourcebillno,"
            + "entryentity.innersupplyid innersupplyid,entryentity.dependsourceno dependsourceno";

    /** Detail heads are read, extended and saved whole, one event at a time. */
    private static final Object HEAD_LOCK = new Object();

    private ASSCalcHandlers() {
    }

    static Map<String, Integer> dataBalance(IMRPEnvProvider ctx, MRPEvent event) {
        int llc = ((Number) event.getParam(MultiThreadCacheKey.KEY_LLC)).intValue();
        List<Set<String>> levels = ctx.bomDatas().getLLC();
        Set<String> materials = new LinkedHashSet<>(llc < levels.size() ? levels.get(llc) : Collections.emptySet());
        if (llc == 0) {
            // required materials outside every BOM count as top level
            for (String m : ctx.bomDatas().getRequireMaterials()) {
                if (levels.stream().noneMatch(level -> level.contains(m))) {
                    materials.add(m);
                }
            }
        }
        RequirementDataTable req = ctx.requireDatas();
        SupplymentDataTable sup = ctx.supplyDatas();
        Map<String, Integer> counts = new HashMap<>();
        for (String material : materials) {
            List<Integer> supRows = byDate(sup, sup.getMaterialRows(material), SupplyField.DATE.getName());
            List<Integer> reqRows = byDate(req, req.getMaterialRows(material), RequireField.DATE.getName());
            counts.merge("REQUIRE_COUNT", reqRows.size(), Integer::sum);
            counts.merge("SUPPLY_COUNT", supRows.size(), Integer::sum);
            Map<Integer, BigDecimal> left = new HashMap<>();
            for (int s : supRows) {
                left.put(s, MRPUtil.convert(sup.getValue(SupplyField.QTY.getName(), s), BigDecimal.ZERO));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int r : reqRows) {
                BigDecimal need = MRPUtil.convert(req.getValue(RequireField.QTY.getName(), r), BigDecimal.ZERO);
                for (int s : supRows) {
                    BigDecimal take = need.min(left.get(s));
                    if (take.signum() > 0) {
                        rows.add(detailRow(req, sup, r, s, take, llc));
                        left.put(s, left.get(s).subtract(take));
                        need = need.subtract(take);
                    }
                }
                if (need.signum() > 0) {
                    rows.add(detailRow(req, sup, r, -1, need, llc));
                }
            }
            if (!rows.isEmpty()) {
                MRPCacheManager.getInst().putSubData(ctx, RunLogModel.CALC_DETAILS_KEY, material,
                        JSON.toJSONStringWithDateFormat(rows, "yyyy-MM-dd HH:mm:ss"));
                counts.merge("DETAIL_COUNT", rows.size(), Integer::sum);
            }
        }
        return counts;
    }

    private static Map<String, Object> detailRow(RequirementDataTable req, SupplymentDataTable sup, int r, int s,
                                                 BigDecimal qty, int llc) {
        Object reqOrg = req.getValue(RequireField.PRODUCTIONORGUNIT.getName(), r);
        if (reqOrg == null) {
            reqOrg = req.getValue(RequireField.SUPPLYORGUNIT.getName(), r);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("material", req.getValue(RequireField.MATERIAL.getName(), r));
        row.put("requireorg", reqOrg);
        row.put("llc", String.valueOf(llc));
        row.put("qty", qty);
        row.put("demanddate", date(req.getValue(RequireField.DATE.getName(), r)));
        row.put("reqsourcebillno", req.getValue(RequireField.BILLNUMBER.getName(), r));
        row.put("billid", req.getValue(RequireField.BILLID.getName(), r));
        row.put("replaceplan", req.getValue(RequireField.REPLACEPLAN.getName(), r));
        row.put("demandbillf7", req.getValue(RequireField.BILL_ENTITY.getName(), r));
        Object parent = req.getValue(RequireField.SUPPLYBILLID.getName(), r);
        row.put("innersupplyid", parent == null ? "0" : parent.toString());
        row.put("dependsourceno", parent == null ? null : orderNumber(sup, parent));
        Object supplyOrg = s < 0 ? null : sup.getValue(SupplyField.SUPPLYORGUNIT.getName(), s);
        row.put("supplyorg", supplyOrg == null ? reqOrg : supplyOrg);
        if (s >= 0) {
            row.put("supplydate", date(sup.getValue(SupplyField.DATE.getName(), s)));
            row.put("supplybillid", sup.getValue(SupplyField.BILLID.getName(), s));
            row.put("supplybillentryid", sup.getValue(SupplyField.BILLENTRYID.getName(), s));
            row.put("supplybillf7", sup.getValue(SupplyField.BILL_ENTITY.getName(), s));
            row.put("supplyadjustsourcebillno", sup.getValue(SupplyField.BILLNUMBER.getName(), s));
        }
        return row;
    }

    /** The number of the supply order with that entry id, null when it is not a supply. */
    private static Object orderNumber(SupplymentDataTable sup, Object entryId) {
        for (int s = 0; s < sup.size(); s++) {
            if (entryId.toString().equals(String.valueOf(sup.getValue(SupplyField.BILLENTRYID.getName(), s)))) {
                return sup.getValue(SupplyField.BILLNUMBER.getName(), s);
            }
        }
        return null;
    }

    static Map<String, Integer> orderDetail(IMRPEnvProvider ctx, MRPEvent event) {
        List<DynamicObject> rows = detailRows(ctx);
        Map<String, Set<String>> childReqSrcNo = new HashMap<>();
        List<DynamicObject> entries = new ArrayList<>();
        for (String orderId : JSON.parseArray((String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID), String.class)) {
            DynamicObject entry = null;
            Object org = null;
            BigDecimal qty = BigDecimal.ZERO;
            List<DynamicObject> components = new ArrayList<>();
            for (DynamicObject row : rows) {
                String entryId = row.getString("supplybillentryid");
                if (orderId.equals(StringUtils.isNotBlank(entryId) ? entryId : row.getString("supplybillid"))) {
                    if (entry == null) {
                        entry = newEntry(row.get("supplybillid"), row.get("supplybillf7"), row.get("supplyadjustsourcebillno"),
                                row, true);
                        org = row.get("supplyorg");
                    }
                    qty = qty.add(row.getBigDecimal("qty"));
                } else if (orderId.equals(row.getString("innersupplyid"))) {
                    components.add(row);
                    childReqSrcNo.computeIfAbsent(orderId, k -> new HashSet<>()).add(row.getString("reqsourcebillno"));
                }
            }
            if (entry != null) {
                entry.set("requireqty", qty);
                entries.add(withSubEntries(ctx, entry, org, components));
            }
        }
        MRPCacheManager.getDStore(ctx.getMRPContextId()).mapMSet("childReqSrcNo", childReqSrcNo);
        addEntries((String) event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID), entries);
        return Collections.singletonMap("DETAIL_COUNT", entries.size());
    }

    static Map<String, Integer> demandDetail(IMRPEnvProvider ctx, MRPEvent event) {
        List<DynamicObject> rows = detailRows(ctx);
        List<DynamicObject> entries = new ArrayList<>();
        for (String number : JSON.parseArray((String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID), String.class)) {
            List<DynamicObject> demandRows = new ArrayList<>();
            BigDecimal qty = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                if (number.equals(row.getString("reqsourcebillno"))) {
                    demandRows.add(row);
                    qty = qty.add(row.getBigDecimal("qty"));
                }
            }
            if (!demandRows.isEmpty()) {
                DynamicObject first = demandRows.get(0);
                DynamicObject entry = newEntry(first.get("billid"), first.get("demandbillf7"), number, first, false);
                entry.set("requireqty", qty);
                entries.add(withSubEntries(ctx, entry, first.get("requireorg"), demandRows));
            }
        }
        addEntries((String) event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID), entries);
        return Collections.singletonMap("DETAIL_COUNT", entries.size());
    }

    /** The run's saved detail rows (mrp_assdetail of the run number). */
    private static List<DynamicObject> detailRows(IMRPEnvProvider ctx) {
        return QueryServiceHelper.query("mrp_assdetail", DETAIL_FIELDS,
                new QFilter[]{new QFilter("caculatelog", "=", ctx.getRunLogNumber())});
    }

    private static DynamicObject newEntry(Object billId, Object billType, Object number, DynamicObject row,
                                          boolean isSpecial) {
        DynamicObject entry = new DynamicObject("entryentity");
        entry.set("billid", billId);
        entry.set("requirebilltypef7", billType);
        entry.set("reqsourcebillno", number);
        entry.set("material", row.get("material"));
        entry.set("demanddate", row.get("demanddate"));
        entry.set("llc", row.get("llc"));
        entry.set("isspecial", isSpecial);
        entry.set("independrequire", !isSpecial);
        return entry;
    }

    /**
     * One sub-entry per detail row: its requirement, what supplied it and its top demand (else the
     * entry's material and the given org).
     */
    private static DynamicObject withSubEntries(IMRPEnvProvider ctx, DynamicObject entry, Object org,
                                                List<DynamicObject> rows) {
        Map<String, Map<String, Object>> topInfo = MRPCacheManager.getDStore(ctx.getMRPContextId()).mapGetAll("TOP_INFO");
        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentryentity");
        for (DynamicObject row : rows) {
            boolean supplied = StringUtils.isNotBlank(row.getString("supplybillid"));
            DynamicObject sub = subs.addNew();
            sub.set("cmaterial", row.get("material"));
            sub.set("crequireorg", row.get("requireorg"));
            sub.set("creqsourcebillno", row.get("reqsourcebillno"));
            sub.set("crequireqty", row.getBigDecimal("qty"));
            sub.set("csupplyqty", supplied ? row.getBigDecimal("qty") : BigDecimal.ZERO);
            sub.set("csupplydate", row.getDate("supplydate"));
            sub.set("cpurshortage", !supplied);
            String no = StringUtils.isNotBlank(row.getString("dependsourceno")) ? row.getString("dependsourceno")
                    : row.getString("reqsourcebillno");
            Map<String, Object> top = no == null ? null : topInfo.get(no);
            sub.set("topmaterial", top == null ? entry.get("material") : top.get("material"));
            sub.set("toprequireorg", top == null ? org : top.get("requireorg"));
        }
        return entry;
    }

    private static void addEntries(String headId, List<DynamicObject> entries) {
        if (entries.isEmpty()) {
            return;
        }
        synchronized (HEAD_LOCK) {
            DynamicObject head = BusinessDataServiceHelper.loadSingle(Long.valueOf(headId), "mrp_materialdetail_before");
            head.getDynamicObjectCollection("entryentity").addAll(entries);
            SaveServiceHelper.save(new DynamicObject[]{head});
        }
    }

    static Map<String, Integer> restore(IMRPEnvProvider ctx, MRPEvent event) {
        Set<Long> ids = new HashSet<>(JSON.parseArray((String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID), Long.class));
        long headId = Long.parseLong((String) event.getParam(MultiThreadCacheKey.KEY_SUM_TYPE));
        int count = 0;
        synchronized (HEAD_LOCK) {
            DynamicObject after = BusinessDataServiceHelper.loadSingle(headId, "mrp_materialdetail_after");
            DynamicObject before = BusinessDataServiceHelper.loadSingle("mrp_materialdetail_before",
                    new QFilter[]{new QFilter("billno", "=", after.getString("billno"))});
            DynamicObjectCollection afterEntries = after.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : before.getDynamicObjectCollection("entryentity")) {
                if (ids.contains(entry.getLong("id"))) {
                    afterEntries.removeIf(e -> e.getLong("id") == entry.getLong("id"));
                    afterEntries.add(entry.copy(false));
                    count++;
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{after});
        }
        return Collections.singletonMap("DETAIL_COUNT", count);
    }

    private static List<Integer> byDate(DataTable table, List<Integer> rows, String dateCol) {
        rows.sort(Comparator.comparing(i -> MRPUtil.convert(table.getValue(dateCol, i), BigDecimal.ZERO)));
        return rows;
    }

    private static Date date(Object millis) {
        return millis == null ? null : new Date(((Number) millis).longValue());
    }
}
