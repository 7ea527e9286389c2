/*
 * Matching between the run's tables: the supplies that can serve a requirement, and the BOM rows
 * of a BOM.
 */
package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class DataMatchUtils {

    private DataMatchUtils() {
    }

    /**
     * Supply row indexes for the requirement: same material, and the same aux property, configured
     * code and track number wherever the requirement has one. Supplies with no qty left are left out
     * unless includeEmpty. The list is new and mutable, in table order.
     */
    public static List<Integer> findSupplysUtil(boolean includeEmpty, RequireRowData req, IMRPEnvProvider ctx) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        List<Integer> result = new ArrayList<>();
        Object material = req.getValue(RequireField.MATERIAL.getName());
        if (material == null) {
            return result;
        }
        for (Integer idx : supplyTbl.getMaterialRows(String.valueOf(material))) {
            if (!includeEmpty) {
                Object qty = supplyTbl.getValue(SupplyField.QTY.getName(), idx);
                if (!(qty instanceof BigDecimal) || ((BigDecimal) qty).signum() <= 0) {
                    continue;
                }
            }
            if (matches(req.getValue(RequireField.MATERIALFLEXPROPS.getName()),
                    supplyTbl.getValue(SupplyField.MATERIALFLEXPROPS.getName(), idx))
                && matches(req.getValue(RequireField.CONFIGUREDCODE.getName()),
                    supplyTbl.getValue(SupplyField.CONFIGUREDCODE.getName(), idx))
                && matches(req.getValue(RequireField.TRACKNUMBER.getName()),
                    supplyTbl.getValue(SupplyField.TRACKNUMBER.getName(), idx))) {
                result.add(idx);
            }
        }
        return result;
    }

    /** an empty requirement dimension (null, blank or 0) matches any supply value */
    private static boolean matches(Object reqValue, Object supValue) {
        String r = reqValue == null ? "" : String.valueOf(reqValue).trim();
        if (r.isEmpty() || "0".equals(r)) {
            return true;
        }
        return supValue != null && r.equals(String.valueOf(supValue).trim());
    }

    /** BOM-table row indexes of the entries of the BOM, kept in the cache by BOM id; empty when none */
    public static List<Integer> findBOMChildren(IMRPEnvProvider ctx, Map<String, List<Integer>> bomChildrenCache,
        String bomId) {
        List<Integer> rows = bomChildrenCache.get(bomId);
        if (rows == null) {
            rows = ctx.bomDatas().getEntryRows(bomId);
            bomChildrenCache.put(bomId, rows);
        }
        return new ArrayList<>(rows);
    }

    /** Orders supply row indexes by supply date, earliest first; a supply without a date (e.g. inventory) first. */
    public static class SupplySortComparator implements Comparator<Integer> {

        private final SupplymentDataTable supplyTbl;

        public SupplySortComparator(IMRPEnvProvider ctx) {
            this.supplyTbl = ctx.supplyDatas();
        }

        @Override
        public int compare(Integer idx1, Integer idx2) {
            return Long.compare(date(idx1), date(idx2));
        }

        private long date(Integer idx) {
            Object d = supplyTbl.getValue(SupplyField.DATE.getName(), idx);
            return d instanceof Number ? ((Number) d).longValue() : Long.MIN_VALUE;
        }
    }
}
