/*
 * EDC adjustment suggestions: for each material, the run's supply orders are matched against its
 * requirements by date. Inventory covers the earliest requirements first; each order then covers
 * the next open requirement quantities in date order, and its suggested date is the date of the
 * first requirement it covers. An order due later than needed is to be advanced, one due earlier
 * postponed, one that covers nothing cancelled. The materials are taken by low-level code, then
 * the rest. Each suggestion becomes a mrp_adjust_view record, handed to the caller's saver in
 * batches of PLAN_ORDER_SAVE_BATCH.
 */
package kd.mmc.mrp.framework.mq.event.edc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPEdcAdjustCalcUtil {

    private static final String ENTITY = "mrp_adjust_view";

    /** Result types of a suggestion. */
    private static final String ADVANCE = "A";
    private static final String POSTPONE = "B";
    private static final String CANCEL = "C";

    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private MRPEdcAdjustCalcUtil() {
    }

    /**
     * Computes the suggestions of the supplied materials and hands them to batchSaver (which
     * saves and clears the set); writes the counts and the save time (saveTimes, ms) into the
     * step entry of the recorder the factory makes (none when it makes null).
     *
     * @param seq the sequence number of the first suggestion
     */
    public static void innerExecuteImpl(IMRPEnvProvider ctx, int seq, Supplier<Long> saveTimes,
                                        Supplier<IMRPExecuteLogRecorder> logRecorderFactory,
                                        Function<Long, String> resultTypeFn,
                                        Supplier<Set<String>> materialIdsSupplier,
                                        Function<Set<String>, Map<String, Long>> baseUnitFn,
                                        Consumer<Set<DynamicObject>> batchSaver) {
        Set<String> materialIds = byLowLevelCode(ctx, materialIdsSupplier.get());
        Map<String, Long> baseUnits = baseUnitFn.apply(materialIds);
        int batch = (Integer) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        Set<DynamicObject> edcs = new LinkedHashSet<>();
        int count = 0;
        for (String materialId : materialIds) {
            ctx.testEnvStatus();
            for (Object[] suggestion : suggest(ctx, materialId, resultTypeFn)) {
                edcs.add(createEdc(ctx, seq++, materialId, baseUnits.get(materialId), suggestion));
                count++;
                if (batch > 0 && edcs.size() >= batch) {
                    batchSaver.accept(edcs);
                }
            }
        }
        if (!edcs.isEmpty()) {
            batchSaver.accept(edcs);
        }
        IMRPExecuteLogRecorder lr = logRecorderFactory.get();
        if (lr != null) {
            lr.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString(
                "物料数量：%1$s，调整建议数量：%2$s，保存耗时：%3$s毫秒。", "MRPEdcAdjustCalcUtil_0",
                "mmc-mrp-mservice-controlnode"), materialIds.size(), count, saveTimes.get()));
            lr.saveStepLog(false);
        }
    }

    /** The result type of an adjustment by that many days: null days (no requirement) cancel, none for 0. */
    public static String getResultType(Long adjustDays) {
        if (adjustDays == null) {
            return CANCEL;
        }
        if (adjustDays < 0) {
            return ADVANCE;
        }
        return adjustDays > 0 ? POSTPONE : null;
    }

    /** Material id -> base unit id (bd_material.baseunit). */
    public static Map<String, Long> genMaterialBaseUnit(Set<String> materialIds) {
        Map<String, Long> units = new HashMap<>(materialIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,baseunit",
            new QFilter[]{new QFilter("id", "in", MRPUtil.setStringParseLong(materialIds))})) {
            units.put(String.valueOf(row.getLong("id")), row.getLong("baseunit"));
        }
        return units;
    }

    /** The materials of each low-level code in order, then the others. */
    private static Set<String> byLowLevelCode(IMRPEnvProvider ctx, Set<String> materialIds) {
        Set<String> ordered = new LinkedHashSet<>(materialIds.size());
        for (Set<String> level : ctx.bomDatas().getLLC()) {
            for (String m : level) {
                if (materialIds.contains(m)) {
                    ordered.add(m);
                }
            }
        }
        ordered.addAll(materialIds);
        return ordered;
    }

    /** The suggestions of one material: {supply row index, suggested date (null to cancel), adjust days, result type}. */
    private static List<Object[]> suggest(IMRPEnvProvider ctx, String materialId, Function<Long, String> resultTypeFn) {
        RequirementDataTable requires = ctx.requireDatas();
        SupplymentDataTable supplies = ctx.supplyDatas();
        List<Integer> reqRows = requires.getMaterialRows(materialId);
        reqRows.sort(Comparator.comparing(i -> date(requires.getValue(RequireField.DATE.getName(), i))));
        List<Integer> supRows = supplies.getMaterialRows(materialId);
        supRows.sort(Comparator.comparing(i -> date(supplies.getValue(SupplyField.DATE.getName(), i))));
        // open qty of each requirement in date order
        List<BigDecimal> open = new ArrayList<>(reqRows.size());
        for (Integer i : reqRows) {
            open.add(qty(requires.getValue(RequireField.QTY.getName(), i)));
        }
        List<Integer> orders = new ArrayList<>();
        for (Integer i : supRows) {
            if (Boolean.TRUE.equals(supplies.getValue(SupplyField.ISSTORAGEDATA.getName(), i))) {
                cover(open, qty(supplies.getValue(SupplyField.QTY.getName(), i)));
            } else {
                orders.add(i);
            }
        }
        List<Object[]> ret = new ArrayList<>();
        for (Integer i : orders) {
            int first = cover(open, qty(supplies.getValue(SupplyField.QTY.getName(), i)));
            Long needDate = first < 0 ? null : date(requires.getValue(RequireField.DATE.getName(), reqRows.get(first)));
            long supplyDate = date(supplies.getValue(SupplyField.DATE.getName(), i));
            Long days = needDate == null ? null : Math.floorDiv(needDate - supplyDate, DAY_MILLIS);
            String type = resultTypeFn.apply(days);
            if (type != null) {
                ret.add(new Object[]{i, needDate, days, type});
            }
        }
        return ret;
    }

    /** Takes the qty from the open requirements in order; the index of the first one it covers, -1 for none. */
    private static int cover(List<BigDecimal> open, BigDecimal qty) {
        int first = -1;
        for (int i = 0; i < open.size() && qty.signum() > 0; i++) {
            BigDecimal need = open.get(i);
            if (need.signum() <= 0) {
                continue;
            }
            if (first < 0) {
                first = i;
            }
            BigDecimal used = need.min(qty);
            open.set(i, need.subtract(used));
            qty = qty.subtract(used);
        }
        return first;
    }

    private static DynamicObject createEdc(IMRPEnvProvider ctx, int seq, String materialId, Long baseUnit,
                                           Object[] suggestion) {
        SupplymentDataTable supplies = ctx.supplyDatas();
        int i = (Integer) suggestion[0];
        DynamicObject edc = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        edc.set("runlog", ctx.getRunLog().getPkValue());
        edc.set("seq", seq);
        edc.set("material", Long.valueOf(materialId));
        edc.set("baseunit", baseUnit);
        edc.set("billentity", supplies.getValue(SupplyField.BILL_ENTITY.getName(), i));
        edc.set("billnumber", supplies.getValue(SupplyField.BILLNUMBER.getName(), i));
        edc.set("billentryid", supplies.getValue(SupplyField.BILLENTRYID.getName(), i));
        edc.set("qty", supplies.getValue(SupplyField.QTY.getName(), i));
        edc.set("supplydate", toDate(date(supplies.getValue(SupplyField.DATE.getName(), i))));
        edc.set("suggestdate", suggestion[1] == null ? null : toDate((Long) suggestion[1]));
        edc.set("adjustdays", suggestion[2]);
        edc.set("resulttype", suggestion[3]);
        return edc;
    }

    private static long date(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static Date toDate(long millis) {
        return new Date(millis);
    }

    private static BigDecimal qty(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
    }
}
