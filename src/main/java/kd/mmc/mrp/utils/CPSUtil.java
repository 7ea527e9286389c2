/*
 * Helpers of the kitting analysis (CPS) steps: business metrics of a step, the batched writing of
 * kitting detail and shortage rows, the replace groups of BOM children, exception tags of demands
 * and the reservations other demands keep on the run's supplies.
 */
package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class CPSUtil {

    private static final Log logger = LogFactory.getLog(CPSUtil.class);

    /** Rows a step collects before it writes them. */
    private static final int DETAIL_SAVE_BATCH = 5000;

    /** The exception code of a demand that is not expanded through a BOM (CalcShortage skips those). */
    private static final String NO_BOM_EXPANSION = "30";

    /** Entry key -> table of the entry rows (one row each, its fields as JSON). */
    private static final Map<String, String> ENTRY_TABLES = Map.of(
        "mrp_cps_detail.entryentity", "t_mrp_cps_detailentry",
        "mrp_cps_shortage.entryentity", "t_mrp_cps_shortageentry");

    private CPSUtil() {
    }

    /**
     * Records a business metric of a step: logged, and kept with the step's other metrics of this
     * run in the detail message of the step's log entry.
     */
    public static void bizMetrics(IMRPEnvProvider ctx, String className, String metric, String count, long costMillis,
        Map<String, Object> detail) {
        String text = metric + ": " + count + " (" + costMillis + " ms) " + new TreeMap<>(detail);
        logger.info("ctx {}, {} {}", ctx.getMRPContextId(), className, text);
        String old = MRPCacheManager.getInst().getSubData(ctx, "bizmetrics", className);
        String all = old == null ? text : old + "; " + text;
        MRPCacheManager.getInst().putSubData(ctx, "bizmetrics", className, all);
        ctx.createLogRecorder().updateStepLog("entrydetailmsg", all);
    }

    /** Rows a step collects before it writes them with batchExecuteSql. */
    public static int getDetailSaveBatch(IMRPEnvProvider ctx) {
        return DETAIL_SAVE_BATCH;
    }

    /**
     * Writes the rows as entry rows of the header in one SQL batch (entry key
     * "mrp_cps_detail.entryentity" or "mrp_cps_shortage.entryentity": a new entry id, the header id,
     * the sequence and the row's fields as JSON), clears the list and returns how many were
     * written. The flag (true for kitting details) is not needed: the entry key names the table.
     */
    public static int batchExecuteSql(List<Map<String, Object>> rows, Long headerId, String entryKey, boolean flag) {
        String table = ENTRY_TABLES.get(entryKey);
        if (table == null) {
            throw new IllegalArgumentException("unknown entry " + entryKey);
        }
        List<Object[]> params = new ArrayList<>(rows.size());
        int seq = 1;
        for (Map<String, Object> row : rows) {
            params.add(new Object[]{ID.genLongId(), headerId, seq++, JSON.toJSONString(row)});
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("scm"), "INSERT INTO " + table + " (fentryid, fid, fseq, fentrydata)"
                + " VALUES (?, ?, ?, ?)", params);
        }
        rows.clear();
        return params.size();
    }

    /** True when the supply (when given) or else the requirement belongs to a production work order. */
    public static boolean isPomOrder(RequireRowData req, RowData supply) {
        if (supply != null) {
            return "pom_mftorder".equals(supply.getString(SupplyField.BILL_ENTITY.getName()));
        }
        return req != null && "pom_mftorder".equals(req.getString(RequireField.BILL_ENTITY.getName()));
    }

    /** The cache key of the parent demand date of one usage-path level. */
    public static String buildUsagePathReqDateKey(String material, String supMaterial, String reqRowIdx, String auxpty,
        String configCode, String trackNumber) {
        return String.join(":", "cps-usagepath-reqdate", material, supMaterial, reqRowIdx, auxpty, configCode,
            trackNumber);
    }

    /** The parent demand date (epoch millis) kept under the key, or null. */
    public static Long getParentReqDateFromCache(IMRPEnvProvider ctx, String key) {
        String date = MRPCacheManager.getInst().getData(ctx, key);
        return date == null ? null : Long.valueOf(date);
    }

    /**
     * The replace groups of the rows: rows with a replace plan, by plan id. The row marked as the
     * plan's main material (else the first) is the main one, the others its substitutes by
     * priority; strategy and method come from the replace plan (mpdm_replaceplan).
     */
    public static Map<String, ReplaceStruct> getReplaceMap(IMRPEnvProvider ctx, List<RequireRowData> rows) {
        Map<String, List<RequireRowData>> byPlan = new LinkedHashMap<>();
        for (RequireRowData row : rows) {
            Long plan = MRPUtil.convert(row.getValue(RequireField.REPLACEPLAN.getName()), 0L);
            if (plan != 0L) {
                byPlan.computeIfAbsent(plan.toString(), k -> new ArrayList<>()).add(row);
            }
        }
        Map<String, ReplaceStruct> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<RequireRowData>> e : byPlan.entrySet()) {
            RequireRowData main = e.getValue().get(0);
            for (RequireRowData row : e.getValue()) {
                if (Boolean.TRUE.equals(row.getBoolean(RequireField.ISREPLACEPLANMM.getName()))) {
                    main = row;
                    break;
                }
            }
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(e.getKey()), "mpdm_replaceplan");
            ReplaceStruct struct = new ReplaceStruct(plan == null ? null : plan.getString("replacestrategy"),
                plan == null ? null : plan.getString("replacemethod"), replaceM(main));
            for (RequireRowData row : e.getValue()) {
                if (row != main) {
                    struct.addReplaceM(replaceM(row));
                }
            }
            result.put(e.getKey(), struct);
        }
        return result;
    }

    private static ReplaceMaterialStruct replaceM(RequireRowData row) {
        return new ReplaceMaterialStruct(row.getValue(RequireField.MATERIAL.getName()),
            row.getInteger(RequireField.REPLACEPRIORITY.getName()), row);
    }

    /** Tags the demand as found without a BOM (no BOM expansion). */
    public static void tagBOMNotFound(RequireRowData req) {
        tag(req, NO_BOM_EXPANSION);
    }

    /** Tags the demand whose BOM has no entries (no BOM expansion). */
    public static void tagBOMEntrysNotFound(RequireRowData req) {
        tag(req, NO_BOM_EXPANSION);
    }

    private static void tag(RequireRowData req, String code) {
        String codes = MRPUtil.convert(req.getString(RequireField.EXCEPTIONNUMBER.getName()), "");
        if (!codes.contains(code)) {
            req.update(RequireField.EXCEPTIONNUMBER.getName(), codes.isEmpty() ? code : codes + "," + code);
        }
    }

    /**
     * After the run released its old reservations: the reservations still kept (the run's cache
     * "reserve_record") for demands that are not in the requirement table take their quantity off
     * the supply rows they reserve (bal_entryid, else supplybill_id).
     */
    public static void refreshReserveMapping(KDCloudCPSEnv ctx, RequirementDataTable requireTbl,
        SupplymentDataTable supplyTbl) {
        Set<String> demands = new HashSet<>();
        for (int i = 0; i < requireTbl.size(); i++) {
            demands.add(requireTbl.getValue(RequireField.BILLID.getName(), i) + "-"
                + requireTbl.getValue(RequireField.BILLENTRYID.getName(), i));
        }
        Map<String, Integer> col = ReserveUtil.getReserveColIndex();
        for (String json : MRPCacheManager.getInst().getSubDataMap(ctx, "reserve_record").values()) {
            for (Object[] rec : JSON.parseArray(json, Object[].class)) {
                if (demands.contains(rec[col.get("bill_id")] + "-" + rec[col.get("billentry_id")])) {
                    continue;
                }
                Object supplyKey = rec[col.get("bal_entryid")] != null ? rec[col.get("bal_entryid")]
                    : rec[col.get("supplybill_id")];
                List<Integer> rows = supplyTbl.getCol(SupplyField.BILLENTRYID.getName()).get(supplyKey);
                if (rows.isEmpty()) {
                    rows = supplyTbl.getCol(SupplyField.BILLID.getName()).get(supplyKey);
                }
                BigDecimal reserved = MRPUtil.convert(rec[col.get("base_qty")], BigDecimal.ZERO);
                for (Integer idx : rows) {
                    BigDecimal qty = MRPUtil.convert(supplyTbl.getValue(SupplyField.QTY.getName(), idx), BigDecimal.ZERO);
                    BigDecimal take = qty.min(reserved);
                    supplyTbl.updateValue(SupplyField.QTY.getName(), idx, qty.subtract(take));
                    reserved = reserved.subtract(take);
                }
            }
        }
    }
}
