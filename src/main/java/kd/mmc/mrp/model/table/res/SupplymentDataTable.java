/*
 * The run's supply table. Its columns are every SupplyField (key getName()) and CommonField (key
 * name()); rows are looked up per material by the MATERIAL column.
 * It also orders candidate supplies for a requirement.
 */
package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.ReserveUtil;

public class SupplymentDataTable extends DataTable {

    public SupplymentDataTable() {
        super(columns(), SupplyField.MATERIAL.getName());
    }

    private static Map<String, Class<?>> columns() {
        Map<String, Class<?>> cols = new LinkedHashMap<>();
        for (SupplyField f : SupplyField.values()) {
            cols.put(f.getName(), f.getType());
        }
        for (CommonField f : CommonField.values()) {
            cols.put(f.name(), f.getType());
        }
        return cols;
    }

    /** live view of the row: its updates go to the table */
    public RowData fetchRow(int rowIdx) {
        return new RowData(srcDatas, getColIdx(), srcDatas.getDatas().get(rowIdx), rowIdx, ResType.SUPPLY);
    }

    /** appends the row's values (not added to the per-material lookup) and returns the new index */
    public int fillNoIndex(RowData row) {
        return appendNoIndex(row);
    }

    /**
     * Orders the supplies for a requirement: supplies of the requirement's supply org first, then
     * inventory before WIP orders before other supplies; otherwise the given order is kept. No
     * priority per requirement type is configured, so requireType does not change the order.
     */
    public List<Integer> sortByPriority(String supplyOrgId, List<Integer> supplyIdxs, String requireType) {
        List<Integer> sorted = new ArrayList<>(supplyIdxs);
        sorted.sort(Comparator.comparingInt((Integer idx) -> {
            Object org = getValue(SupplyField.SUPPLYORGUNIT.getName(), idx);
            return supplyOrgId != null && org != null && supplyOrgId.equals(String.valueOf(org)) ? 0 : 1;
        }).thenComparingInt(idx -> {
            if (Boolean.TRUE.equals(getValue(SupplyField.ISSTORAGEDATA.getName(), idx))) {
                return 0;
            }
            return Boolean.TRUE.equals(getValue(SupplyField.ISONWORK.getName(), idx)) ? 1 : 2;
        }));
        return sorted;
    }

    /**
     * Puts first the supplies already reserved for the requirement (reserve records the run keeps
     * in its cache under "reserve_record": requirement bill_id / billentry_id, supply bal_entryid),
     * keeping the order otherwise.
     */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider ctx, List<Integer> supplyIdxs, RequireRowData req) {
        List<Integer> sorted = new ArrayList<>(supplyIdxs);
        Map<String, String> records = MRPCacheManager.getInst().getSubDataMap(ctx, "reserve_record");
        if (records.isEmpty()) {
            return sorted;
        }
        Map<String, Integer> col = ReserveUtil.getReserveColIndex();
        int billIdx = col.get("bill_id");
        int entryIdx = col.get("billentry_id");
        int balIdx = col.get("bal_entryid");
        String billId = req.getString(RequireField.BILLID.getName());
        String entryId = req.getString(RequireField.BILLENTRYID.getName());
        Set<String> reserved = new HashSet<>();
        for (String json : records.values()) {
            List<Object[]> rows = JSON.parseArray(json, Object[].class);
            if (rows == null) {
                continue;
            }
            for (Object[] r : rows) {
                if (String.valueOf(r[billIdx]).equals(billId) && String.valueOf(r[entryIdx]).equals(entryId)) {
                    reserved.add(String.valueOf(r[balIdx]));
                }
            }
        }
        if (reserved.isEmpty()) {
            return sorted;
        }
        sorted.sort(Comparator.comparingInt(idx -> isReserved(reserved, idx) ? 0 : 1));
        return sorted;
    }

    private boolean isReserved(Set<String> reserved, int idx) {
        Object entryId = getValue(SupplyField.BILLENTRYID.getName(), idx);
        Object billId = getValue(SupplyField.BILLID.getName(), idx);
        return entryId != null && reserved.contains(String.valueOf(entryId))
            || billId != null && reserved.contains(String.valueOf(billId));
    }
}
