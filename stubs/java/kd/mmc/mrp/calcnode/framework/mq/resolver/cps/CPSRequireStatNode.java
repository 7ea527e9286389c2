/*
 * Stand-in for the calc node's kitting (CPS) demand node: kits one top demand row against one
 * supply row, or against new supply (-1) through the demand's BOM. calcUsageStats finds how much of
 * a target quantity can be completed with what the supplies have left, and records that use as
 * pending consumption on the supply nodes (the map of supply row index -> CPSSupplyStatNode the
 * step shares); doRollback drops it, finish commits it and fixes the kitting date (the latest date
 * of the supplies used, not before the plan date) and whether the demand is fully kitted.
 *
 * - a plain supply (stock, an order of the same material) gives what it has left (4BOM);
 * - a work order (ISONWORK) gives its own quantity only as far as its component demands (the
 *   requirement rows whose SUPPLYBILLID is the order's entry) are covered by their supplies: the
 *   order is taken as 4DepSupply, the components' supplies as 4Dep;
 * - no supply (-1): the demand's BOM children (createChildrenStruct) must all be covered (4BOM);
 *   the BOM is found by the date helper the step set, else by the node's own CPSDependentReqStep.
 *
 * A usage path has one group per level, the fields qty, material, aux property, configured code,
 * track number, supply row index (none for new supply) and demand row index; a level key is the
 * level followed by the groups. Fields and groups are joined without a separator, as the callers
 * build and split them: they split it into characters and parse each as a number.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.CPSUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class CPSRequireStatNode {

    /** Fields of a row copied from the parent demand to its BOM children. */
    private static final RequireField[] INHERITED = {RequireField.BILL_ENTITY, RequireField.BILLID,
        RequireField.BILLNUMBER, RequireField.BILLENTRYID, RequireField.BILLENTRYSEQ, RequireField.COREBILLID,
        RequireField.COREBILLNO, RequireField.COREBILLENTRYID, RequireField.COREBILLENTRYSEQ,
        RequireField.PRODUCTIONORGUNIT, RequireField.SUPPLYORGUNIT, RequireField.WAREHOUSE, RequireField.PLANSCOPE,
        RequireField.DATE, RequireField.CPSDATE, RequireField.LOT};

    private final String key;
    private final int topRowIdx;
    private final RequireRowData reqData;
    private final int reqRowIdx;
    private final int supplyRowIdx;
    private final int startLevel;
    private final int level;

    private MRPMDependentReqNewStep dateUtil;
    private Map<Integer, CPSSupplyStatNode> usedSupplys = new HashMap<>();
    private Map<String, List<Integer>> bomChildrenCache = new HashMap<>();
    private Map<Integer, Boolean> existKeyPartMap = new HashMap<>();

    /** supply nodes with pending consumption of the last calculation */
    private final List<CPSSupplyStatNode> touched = new ArrayList<>();
    private BigDecimal demandQty;
    private boolean conflict;
    private Long cpsDate;
    private Long pendingDate;
    private boolean fullSet;

    public CPSRequireStatNode(String key, Integer topRowIdx, RequireRowData reqData, Integer reqRowIdx,
        Integer supplyRowIdx, int startLevel, int level) {
        this.key = key;
        this.topRowIdx = topRowIdx;
        this.reqData = reqData;
        this.reqRowIdx = reqRowIdx;
        this.supplyRowIdx = supplyRowIdx == null ? -1 : supplyRowIdx;
        this.startLevel = startLevel;
        this.level = level;
    }

    public void setDateUtil(MRPMDependentReqNewStep dateUtil) {
        this.dateUtil = dateUtil;
    }

    /**
     * Takes the step's shared maps (supply nodes, BOM children, key-part flags) and starts afresh.
     * The stat caches, the fresh map, the BOM cache and the key buffer are not needed here.
     */
    public void initialize(Map<String, CPSRequireStatNode> statsCache4MFT, Map<String, CPSRequireStatNode> statsCache4BOM,
        Map<String, Object> fresh, Map<Integer, CPSSupplyStatNode> levelUsedSupplys, Map<String, Integer> bomCache,
        Map<String, List<Integer>> bomChildrenCache, StringBuilder keyBuffer, Map<Integer, Boolean> existKeyPartMap) {
        this.usedSupplys = levelUsedSupplys;
        this.bomChildrenCache = bomChildrenCache;
        this.existKeyPartMap = existKeyPartMap;
        touched.clear();
        demandQty = null;
        conflict = false;
        cpsDate = null;
        fullSet = false;
    }

    /** Marks on the demand (and in the key-part map) whether one of its children is a key part. */
    public void targetKeyPart(KDCloudCPSEnv ctx, BigDecimal qty, List<RequireRowData> bomChildren,
        RequireRowData demand) {
        boolean exist = false;
        for (RequireRowData child : bomChildren) {
            exist |= Boolean.TRUE.equals(child.getBoolean(RequireField.__IS_KEYPART__.getName()));
        }
        demand.update(RequireField.__EXIST_KEYPART__.getName(), exist);
        existKeyPartMap.put(demand.getRowIdx(), exist);
    }

    /**
     * Builds the child demand of BOM entry bomIdx under parent and adds it to out: the entry's
     * material, usage (numerator / denominator), qty type, fixed scrap, scrap rate, key-part flag
     * and replace plan, the parent's bill, orgs and dates, and the quantity for the parent's
     * quantity (kept in rQtyMap by entry). The replace groups of the children go to repStructs.
     * parentQuota, parentBalancePeriod, bomFID, j and flag are not needed here.
     */
    public static void createChildrenStruct(MRPMDependentReqNewStep dateUtil, List<RequireRowData> out,
        IMRPEnvProvider ctx, RequireRowData parent, HashMap<Integer, BigDecimal> rQtyMap,
        HashMap<Integer, BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod,
        Map<String, ReplaceStruct> repStructs, List<Integer> bomIdxs, Integer bomIdx, String bomFID, int j,
        boolean flag, Map<Integer, Boolean> existKeyPartMap) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        BOMStructDataTable bomTbl = ctx.bomDatas();
        RequireRowData child = new RequireRowData(null, -1, requireTbl.getColIdx(),
            new Object[requireTbl.getColIdx().size()]);
        for (RequireField f : INHERITED) {
            child.update(f.getName(), parent.getValue(f.getName()));
        }
        child.update(CommonField.__MODEL_NUMBER__.name(), parent.getValue(CommonField.__MODEL_NUMBER__.name()));
        Object material = bomTbl.getValue(BOMField.ENTRYMATERIAL.getName(), bomIdx);
        child.update(RequireField.MATERIAL.getName(), material);
        Map<String, Object> info = ctx.getMaterialPlanInfo(String.valueOf(material), null);
        if (info != null && info.get("materialattr") != null) {
            child.update(RequireField.MATERIALATTR.getName(), MRPUtil.convert(info.get("materialattr"), 0));
        }
        BigDecimal numerator = MRPUtil.convert(bomTbl.getValue(BOMField.ENTRYQTYNUMERATOR.getName(), bomIdx),
            BigDecimal.ONE);
        BigDecimal denominator = MRPUtil.convert(bomTbl.getValue(BOMField.ENTRYQTYDENOMINATOR.getName(), bomIdx),
            BigDecimal.ONE);
        BigDecimal unit = MRPUtil.divide(ctx, null, numerator,
            denominator.signum() == 0 ? BigDecimal.ONE : denominator);
        BigDecimal fixScrap = MRPUtil.convert(bomTbl.getValue(BOMField.ENTRYFIXSCRAP.getName(), bomIdx),
            BigDecimal.ZERO);
        child.update(RequireField.__DEPENDENT_UNIT_QTY__.getName(), unit);
        child.update(RequireField.__CHILDFIXSCRAP__.getName(), fixScrap);
        child.update(RequireField.__FIXSCRAP__.getName(), fixScrap);
        child.update(RequireField.__CHILDAMTTYPE__.getName(), bomTbl.getValue(BOMField.ENTRYQTYTYPE.getName(), bomIdx));
        child.update(RequireField.__SCRAPRATIO__.getName(), bomTbl.getValue(BOMField.ENTRYSCRAPRATE.getName(), bomIdx));
        child.update(RequireField.__IS_KEYPART__.getName(),
            MRPUtil.convert(bomTbl.getValue(BOMField.ENTRYISKEYPART.getName(), bomIdx), Boolean.FALSE));
        child.update(RequireField.__EXIST_KEYPART__.getName(), existKeyPartMap.get(parent.getRowIdx()));
        child.update(RequireField.REPLACEPLAN.getName(), bomTbl.getValue(BOMField.REPLACEPLAN.getName(), bomIdx));
        child.update(RequireField.REPLACEPRIORITY.getName(),
            bomTbl.getValue(BOMField.REPLACEPRIORITY.getName(), bomIdx));
        child.update(RequireField.ISREPLACEPLANMM.getName(),
            bomTbl.getValue(BOMField.ISREPLACEPLANMM.getName(), bomIdx));
        BigDecimal parentQty = MRPUtil.convert(parent.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
        BigDecimal qty = MRPUtil.multiply2(ctx, null, parentQty, unit).add(fixScrap);
        child.update(RequireField.QTY.getName(), qty);
        child.update(RequireField.__MERGE_REQQTY_.getName(), qty);
        rQtyMap.put(bomIdx, qty);
        out.add(child);
        repStructs.putAll(CPSUtil.getReplaceMap(ctx, out));
    }

    /**
     * Kits targetQty of the top demand against supply supplyIdx (-1: new supply through the BOM)
     * and returns the quantity that can be completed, recorded as pending consumption. The fourth
     * argument is not used.
     */
    public BigDecimal calcUsageStats(KDCloudCPSEnv ctx, BigDecimal targetQty, BigDecimal previousQty, Object unused,
        Integer supplyIdx) {
        doRollback();
        if (demandQty == null) {
            demandQty = targetQty;
        }
        pendingDate = null;
        BigDecimal qty;
        if (supplyIdx == null || supplyIdx < 0) {
            qty = kitByBOM(ctx, targetQty);
        } else if (Boolean.TRUE.equals(ctx.supplyDatas().getValue(SupplyField.ISONWORK.getName(), supplyIdx))) {
            qty = kitByWorkOrder(ctx, targetQty, supplyIdx);
        } else {
            CPSSupplyStatNode node = node(ctx, supplyIdx);
            qty = positive(targetQty.min(node.available()));
            consume(ctx, node, CPSSupplyStatNode.BOM, group(qty, reqData, supplyIdx), qty, reqData);
        }
        conflict = qty.compareTo(targetQty) < 0;
        return qty;
    }

    /** A work order: its own quantity as far as its components are covered. */
    private BigDecimal kitByWorkOrder(KDCloudCPSEnv ctx, BigDecimal targetQty, int supplyIdx) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        RequirementDataTable requireTbl = ctx.requireDatas();
        CPSSupplyStatNode order = node(ctx, supplyIdx);
        BigDecimal qty = positive(targetQty.min(order.available()));
        List<RequireRowData> components = requireTbl.fetchRow(requireTbl.getCol(RequireField.SUPPLYBILLID.getName())
            .get(supplyTbl.getValue(SupplyField.BILLENTRYID.getName(), supplyIdx)));
        BigDecimal orderQty = MRPUtil.convert(supplyTbl.getValue(SupplyField.ORIGINQTY.getName(), supplyIdx),
            MRPUtil.convert(supplyTbl.getValue(SupplyField.QTY.getName(), supplyIdx), BigDecimal.ZERO));
        List<BigDecimal> units = new ArrayList<>(components.size());
        for (RequireRowData component : components) {
            BigDecimal unit = component.getBigDecimal(RequireField.__DEPENDENT_UNIT_QTY__.getName());
            if (unit == null && orderQty.signum() > 0) {
                unit = MRPUtil.divide(ctx, null, MRPUtil.convert(component.getValue(RequireField.QTY.getName()),
                    BigDecimal.ZERO), orderQty);
            }
            unit = unit == null ? BigDecimal.ZERO : unit;
            units.add(unit);
            if (unit.signum() > 0) {
                qty = qty.min(available(ctx, component).divide(unit, 0, RoundingMode.DOWN));
            }
        }
        qty = positive(qty);
        String orderGroup = group(qty, reqData, supplyIdx);
        consume(ctx, order, CPSSupplyStatNode.DEP_SUPPLY, orderGroup, qty, reqData);
        for (int i = 0; i < components.size(); i++) {
            takeFromSupplies(ctx, components.get(i), plain(qty.multiply(units.get(i))), orderGroup,
                CPSSupplyStatNode.DEP);
        }
        return qty;
    }

    /** No supply: every BOM child must be covered by its supplies. */
    private BigDecimal kitByBOM(KDCloudCPSEnv ctx, BigDecimal targetQty) {
        if (reqData == null) {
            return BigDecimal.ZERO;
        }
        if (dateUtil == null) {
            dateUtil = new CPSDependentReqStep(ctx);
        }
        int bomIdx = dateUtil.findBOM(reqData, targetQty);
        if (bomIdx < 0) {
            return BigDecimal.ZERO;
        }
        String bomId = String.valueOf(ctx.bomDatas().getValue(BOMField.BOMID.getName(), bomIdx));
        List<Integer> entries = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomId);
        List<RequireRowData> children = new ArrayList<>(entries.size());
        for (int j = 0; j < entries.size(); j++) {
            createChildrenStruct(dateUtil, children, ctx, reqData, new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashMap<>(), entries, entries.get(j), bomId, j, false, existKeyPartMap);
        }
        if (children.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal qty = targetQty;
        for (RequireRowData child : children) {
            BigDecimal unit = MRPUtil.convert(child.getValue(RequireField.__DEPENDENT_UNIT_QTY__.getName()),
                BigDecimal.ZERO);
            if (unit.signum() > 0) {
                qty = qty.min(available(ctx, child).divide(unit, 0, RoundingMode.DOWN));
            }
        }
        qty = positive(qty);
        String topGroup = group(qty, reqData, -1);
        for (RequireRowData child : children) {
            BigDecimal unit = MRPUtil.convert(child.getValue(RequireField.__DEPENDENT_UNIT_QTY__.getName()),
                BigDecimal.ZERO);
            takeFromSupplies(ctx, child, plain(qty.multiply(unit)), topGroup, CPSSupplyStatNode.BOM);
        }
        return qty;
    }

    /** What the supplies matching the demand have left for kitting. */
    private BigDecimal available(KDCloudCPSEnv ctx, RequireRowData demand) {
        BigDecimal total = BigDecimal.ZERO;
        for (Integer idx : DataMatchUtils.findSupplysUtil(false, demand, ctx)) {
            if (!Boolean.TRUE.equals(ctx.supplyDatas().getValue(SupplyField.ISONWORK.getName(), idx))) {
                total = total.add(positive(node(ctx, idx).available()));
            }
        }
        return total;
    }

    /** Takes qty of the demand from its supplies in order, recorded under the parent group. */
    private void takeFromSupplies(KDCloudCPSEnv ctx, RequireRowData demand, BigDecimal qty, String parentGroup,
        int kind) {
        BigDecimal left = qty;
        for (Integer idx : DataMatchUtils.findSupplysUtil(false, demand, ctx)) {
            if (left.signum() <= 0) {
                return;
            }
            if (Boolean.TRUE.equals(ctx.supplyDatas().getValue(SupplyField.ISONWORK.getName(), idx))) {
                continue;
            }
            CPSSupplyStatNode node = node(ctx, idx);
            BigDecimal take = left.min(positive(node.available()));
            if (take.signum() > 0) {
                consume(ctx, node, kind, parentGroup + group(take, demand, idx), take, demand);
                putReqDate(ctx, demand);
                left = left.subtract(take);
            }
        }
    }

    private void consume(KDCloudCPSEnv ctx, CPSSupplyStatNode node, int kind, String path, BigDecimal qty,
        RequireRowData demand) {
        if (qty.signum() <= 0) {
            return;
        }
        node.consume(kind, String.valueOf(topRowIdx), (startLevel + level - 1) + path, qty, demand);
        if (!touched.contains(node)) {
            touched.add(node);
        }
        Long date = MRPUtil.convert(ctx.supplyDatas().getValue(SupplyField.DATE.getName(), node.getSupplyRowIdx()), 0L);
        pendingDate = pendingDate == null || date > pendingDate ? date : pendingDate;
    }

    /** Keeps the parent's date for the child's usage-path level (CPSUtil.getParentReqDateFromCache). */
    private void putReqDate(KDCloudCPSEnv ctx, RequireRowData demand) {
        Object date = reqData.getValue(RequireField.DATE.getName());
        if (date != null) {
            MRPCacheManager.getInst().putData(ctx, CPSUtil.buildUsagePathReqDateKey(
                text(demand.getValue(RequireField.MATERIAL.getName())), text(reqData.getValue(RequireField.MATERIAL.getName())),
                String.valueOf(topRowIdx), text(demand.getValue(RequireField.MATERIALFLEXPROPS.getName())),
                text(demand.getValue(RequireField.CONFIGUREDCODE.getName())),
                text(demand.getValue(RequireField.TRACKNUMBER.getName()))), String.valueOf(date));
        }
    }

    /** One usage-path group: qty, material, aux property, configured code, track number, supply row, demand row. */
    private String group(BigDecimal qty, RequireRowData demand, int supplyIdx) {
        return plain(qty).toPlainString() + text(demand.getValue(RequireField.MATERIAL.getName()))
            + text(demand.getValue(RequireField.MATERIALFLEXPROPS.getName()))
            + text(demand.getValue(RequireField.CONFIGUREDCODE.getName()))
            + text(demand.getValue(RequireField.TRACKNUMBER.getName())) + (supplyIdx < 0 ? "" : supplyIdx) + topRowIdx;
    }

    private static String text(Object v) {
        return MRPUtil.convert(v, "0");
    }

    /** The supply's node in the shared map, made with the supply's quantity as its max. */
    private CPSSupplyStatNode node(KDCloudCPSEnv ctx, int supplyIdx) {
        return usedSupplys.computeIfAbsent(supplyIdx, idx -> {
            CPSSupplyStatNode n = new CPSSupplyStatNode(idx);
            n.setMaxQty(MRPUtil.convert(ctx.supplyDatas().getValue(SupplyField.QTY.getName(), idx), BigDecimal.ZERO));
            return n;
        });
    }

    /** The quantity without trailing zeros (scale not below 0). */
    private static BigDecimal plain(BigDecimal qty) {
        BigDecimal p = qty.stripTrailingZeros();
        return p.scale() < 0 ? p.setScale(0) : p;
    }

    private static BigDecimal positive(BigDecimal qty) {
        return qty.signum() < 0 ? BigDecimal.ZERO : qty;
    }

    /** Drops the pending consumption of the last calculation. */
    public void doRollback() {
        for (CPSSupplyStatNode node : touched) {
            node.dropPending();
        }
        touched.clear();
        pendingDate = null;
    }

    /** True when the last calculation completed less than it was asked for. */
    public boolean isConflict() {
        return conflict;
    }

    /** Commits the pending consumption of the final quantity and fixes the kitting date and full-set flag. */
    public void finish(IMRPEnvProvider ctx, BigDecimal qty) {
        for (CPSSupplyStatNode node : touched) {
            node.finish();
        }
        touched.clear();
        long planDate = ctx.getPlanDate().getTime();
        cpsDate = pendingDate == null || pendingDate < planDate ? planDate : pendingDate;
        fullSet = qty != null && qty.signum() > 0 && demandQty != null && qty.compareTo(demandQty) >= 0;
    }

    public int getTopRowIdx() {
        return topRowIdx;
    }

    public int getSupplyRowIdx() {
        return supplyRowIdx;
    }

    /** The kitting date (epoch millis) fixed by finish. */
    public Long getCPSDate() {
        return cpsDate;
    }

    /** True when finish completed the whole demand. */
    public boolean isWayFullSet() {
        return fullSet;
    }

    @Override
    public String toString() {
        return "CPSRequireStatNode{key=" + key + ", top=" + topRowIdx + ", req=" + reqRowIdx + ", supply="
            + supplyRowIdx + ", demand=" + demandQty + ", conflict=" + conflict + ", touched=" + touched + "}";
    }
}
