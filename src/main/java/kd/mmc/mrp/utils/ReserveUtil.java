/*
 * Reservations of MRP runs: the reservation records (entity mrp_reserverecord) that bind a demand
 * bill (bill_id, billentry_id) to the supply that covers it (supplybill_id, bal_entryid), with the
 * reserved quantity (base_qty, qty). A kitting (CPS) run releases the old reservations of its
 * materials or bills before it calculates, and reserves what it kitted afterwards; each new record
 * is also written as a net change detail of the run (mrp_net_change_detail, type "1") naming the
 * source demand bill the kitting started from.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

public class ReserveUtil {

    private static final Log logger = LogFactory.getLog(ReserveUtil.class);

    /** The entity of the reservation records. */
    private static final String RESERVE_RECORD = "mrp_reserverecord";

    /** The net change details of a run; type "1" is a reservation made by the run. */
    private static final String NET_CHANGE_DETAIL = "mrp_net_change_detail";

    /** The fields of a reservation record in the order of the arrays getReserveRecordByMaterials gives. */
    private static final String[] RESERVE_COLS = {"id", "material", "bill_id", "billentry_id", "supplybill_id",
        "bal_entryid", "base_qty", "qty"};

    private ReserveUtil() {
    }

    /**
     * Deletes the reservation records of these bills, as demand or as supply (bills the run log is
     * about to clear); none for no bills.
     */
    public static void reserveRemoveByBillId(Set<Long> billIds, String runLogNumber) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("bill_id", "in", billIds).or("supplybill_id", "in", billIds);
        int count = DeleteServiceHelper.delete(RESERVE_RECORD, new QFilter[]{filter});
        logger.info(String.format("run log %s: %s reservation records of %s bills removed", runLogNumber, count,
            billIds.size()));
    }

    /**
     * Column name -> index in the reservation arrays. A name the records do not carry (e.g. a blank
     * one) gives the index of the last cell, which is always empty.
     */
    public static Map<String, Integer> getReserveColIndex() {
        Map<String, Integer> index = new HashMap<String, Integer>(16) {
            private static final long serialVersionUID = 1L;

            @Override
            public Integer get(Object key) {
                Integer i = super.get(key);
                return i == null ? RESERVE_COLS.length : i;
            }
        };
        for (int i = 0; i < RESERVE_COLS.length; i++) {
            index.put(RESERVE_COLS[i], i);
        }
        return index;
    }

    /** The reservation records of the materials, grouped by material id, as arrays laid out by getReserveColIndex. */
    public static Map<String, List<Object[]>> getReserveRecordByMaterials(IMRPEnvProvider ctx,
        Collection<String> materialIds) {
        Map<String, List<Object[]>> byMaterial = new LinkedHashMap<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return byMaterial;
        }
        for (DynamicObject rec : QueryServiceHelper.query(RESERVE_RECORD, String.join(",", RESERVE_COLS),
            new QFilter[]{new QFilter("material", "in", MRPUtil.setStringParseLong(materialIds))})) {
            Object[] row = new Object[RESERVE_COLS.length + 1];
            for (int i = 0; i < RESERVE_COLS.length; i++) {
                row[i] = rec.get(RESERVE_COLS[i]);
            }
            row[6] = MRPUtil.convert(row[6], BigDecimal.ZERO);
            row[7] = MRPUtil.convert(row[7], BigDecimal.ZERO);
            byMaterial.computeIfAbsent(rec.getString("material"), k -> new ArrayList<>()).add(row);
        }
        return byMaterial;
    }

    /**
     * Releases (deletes) the reservation records of the materials before a run reserves anew. A
     * blank release mode keeps them. The last argument is not used.
     */
    public static void releaseReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> materialIds,
        String releaseMode, String unused) {
        if (materialIds == null || materialIds.isEmpty() || releaseMode == null || releaseMode.trim().isEmpty()) {
            return;
        }
        int count = DeleteServiceHelper.delete(RESERVE_RECORD,
            new QFilter[]{new QFilter("material", "in", MRPUtil.setStringParseLong(materialIds))});
        logger.info(String.format("run log %s: %s reservation records of %s materials released (mode %s)",
            ctx.getRunLogNumber(), count, materialIds.size(), releaseMode));
    }

    /** As releaseReserveRecordByMaterials, for the reservations of these demand bills. */
    public static void releaseReserveRecordByBillIds(IMRPEnvProvider ctx, Set<Long> billIds, String releaseMode,
        String unused) {
        if (billIds == null || billIds.isEmpty() || releaseMode == null || releaseMode.trim().isEmpty()) {
            return;
        }
        int count = DeleteServiceHelper.delete(RESERVE_RECORD, new QFilter[]{new QFilter("bill_id", "in", billIds)});
        logger.info(String.format("run log %s: %s reservation records of %s bills released (mode %s)",
            ctx.getRunLogNumber(), count, billIds.size(), releaseMode));
    }

    /**
     * Adds the reservation of a kitted demand/supply pair to reserveList when the plan reserves and
     * the supply's data source has a reserve type (plan supply entries: register id -> reservetype).
     * The demand is the requirement row (the top demand when it is null), the quantity the detail
     * row's supplyqty; the source demand bill is the top demand's.
     */
    public static void createCPSReserveDatas(PlanModel planModel, List<Map<String, Object>> reserveList,
        Map<String, String> reserveType, RequireRowData requireData, RowData supply, Map<String, Object> row,
        RequireRowData topRequire) {
        RequireRowData req = requireData == null ? topRequire : requireData;
        BigDecimal qty = MRPUtil.convert(row.get("supplyqty"), BigDecimal.ZERO);
        if (!planModel.isReserve() || req == null || qty.signum() <= 0) {
            return;
        }
        String type = reserveType.get(registerId(supply.getString(CommonField.__MODEL_NUMBER__.name())));
        if (type == null || type.trim().isEmpty() || isSameBill(req, supply)) {
            return;
        }
        RequireRowData top = topRequire == null ? req : topRequire;
        Map<String, Object> reserve = new HashMap<>(16);
        reserve.put("material", supply.getValue(SupplyField.MATERIAL.getName()));
        reserve.put("bill_entity", req.getValue(RequireField.BILL_ENTITY.getName()));
        reserve.put("bill_id", req.getValue(RequireField.BILLID.getName()));
        reserve.put("billentry_id", req.getValue(RequireField.BILLENTRYID.getName()));
        reserve.put("supplybill_entity", supply.getValue(SupplyField.BILL_ENTITY.getName()));
        reserve.put("supplybill_id", supply.getValue(SupplyField.BILLID.getName()));
        reserve.put("bal_entryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
        reserve.put("reservetype", type);
        reserve.put("qty", qty);
        reserve.put("base_qty", qty);
        reserve.put("src_bill_entity", top.getValue(RequireField.BILL_ENTITY.getName()));
        reserve.put("src_bill_id", top.getValue(RequireField.BILLID.getName()));
        reserveList.add(reserve);
    }

    /**
     * Saves a reservation record for each reserve map (see createCPSReserveDatas) and the run's net
     * change detail (type "1") for it; keys receives "bill_id-billentry_id-bal_entryid" of each.
     */
    public static void createReserveRecord(IMRPEnvProvider ctx, List<Map<String, Object>> rows, Set<String> keys) {
        List<DynamicObject> records = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            DynamicObject rec = new DynamicObject(RESERVE_RECORD);
            for (String field : new String[]{"material", "bill_entity", "bill_id", "billentry_id", "supplybill_entity",
                "supplybill_id", "bal_entryid", "reservetype", "qty", "base_qty"}) {
                rec.set(field, row.get(field));
            }
            rec.set("runlog", ctx.getRunLogNumber());
            records.add(rec);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        List<DynamicObject> details = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            DynamicObject rec = records.get(i);
            DynamicObject detail = new DynamicObject(NET_CHANGE_DETAIL);
            detail.set("runlog", ctx.getRunLogNumber());
            detail.set("type", "1");
            detail.set("record_id", rec.getPkValue());
            detail.set("material", row.get("material"));
            detail.set("mrpsrcreqbillentity", row.get("src_bill_entity"));
            detail.set("mrpsrcreqbillid", row.get("src_bill_id"));
            detail.set("base_qty", row.get("base_qty"));
            details.add(detail);
            keys.add(row.get("bill_id") + "-" + row.get("billentry_id") + "-" + row.get("bal_entryid"));
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /** True when the demand stands for the supply's own order (an order is not reserved for itself). */
    private static boolean isSameBill(RequireRowData req, RowData supply) {
        return Objects.equals(req.getString(RequireField.BILL_ENTITY.getName()),
            supply.getString(SupplyField.BILL_ENTITY.getName()))
            && Objects.equals(req.getString(RequireField.BILLENTRYID.getName()),
            supply.getString(SupplyField.BILLENTRYID.getName()));
    }

    /** The id (as text) of the data source with that number, null when none. */
    private static String registerId(String number) {
        if (number == null) {
            return null;
        }
        DynamicObject ds = QueryServiceHelper.queryOne("mrp_resource_dataconfig", "id",
            new QFilter[]{new QFilter("number", "=", number)});
        return ds == null ? null : ds.getString("id");
    }
}
