/*
 * Computes complete-set net demand for one MRP run. innerExecute restores cached requirement and
 * supply rows per material, releases old reservations, warms caches and recomputes priorities. It
 * then runs three passes over requirement rows: independent rows against candidate supplies, rows
 * flagged for calculation against their own supply, and the independent rows' leftovers against
 * new supply. The passes share allUsedSupplys, and searchMaxCompleteQty fills fullsetTypes and
 * cpsDates for setFullSetStatus, so createRSMappings must run last to turn recorded consumption
 * into report rows. Reservations loaded in releaseReserve net the new ones, and detail and
 * shortage rows are written in batches under lazily saved headers.
 */
package kd.mmc.mrp.controlnode.framework.step.cps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSDependentReqStep;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSRequireStatNode;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSSupplyStatNode;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrgStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.CPSUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * 净需求计算
 */
@SuppressWarnings("nls")
public class CalcNetDemand extends AbstractMRPStep {
    /**
     * Divisor for the midpoint in searchMaxCompleteQty's bisection. The quotient is taken to ten
     * places and then truncated by intValue, so (6 + 11) / 2 gives 8, not 8.5.
     */
    private static final BigDecimal TWO = new BigDecimal(2);
    // region - inner data field

    protected BOMStructDataTable bomTbl;
    /**
     * The tables are bound once in innerExecute from ctx, and the helpers below read and update
     * rows through these fields. supplyTbl grows during the run because virtual supply rows are
     * appended to it by fillNoIndex.
     */
    protected RequirementDataTable requireTbl;
    protected SupplymentDataTable supplyTbl;
    /**
     * Both caches are recreated at the start of innerExecute and passed to every
     * CPSRequireStatNode and to DataMatchUtils.findBOMChildren. BOM lookups are therefore shared
     * by all rows and passes of one run, but never carried into the next run of the same instance.
     */
    protected Map<String, Integer> bomCache;
    protected Map<String, List<Integer>> bomChildrenCache;

    /**
     * Consumption nodes keyed by supply row index. Virtual supplies are put here directly, stat
     * nodes receive the map through initialize, and createRSMappings later walks every entry to
     * emit detail rows and deduct supply quantities.
     */
    protected Map<Integer, CPSSupplyStatNode> allUsedSupplys = new HashMap<Integer, CPSSupplyStatNode>(100);

    /* 供需行是否齐套 */
    private Map<String, Boolean> fullsetTypes = new HashMap<String, Boolean>();
    /* 供需行的齐套日期 */
    private Map<String, Long> cpsDates = new HashMap<String, Long>();

    /** 日志对象 */
    private static Log logger = LogFactory.getLog(CalcNetDemand.class);
    /**
     * Pending shortage rows from calcRequireShortage. They are flushed to the shortage entry table
     * whenever the list outgrows the configured detail batch, and once more at the end of
     * innerExecute; each written count is added to shortageCount.
     */
    List<Map<String, Object>> shortageDetails = new ArrayList<Map<String, Object>>();
    /** 预占数据对象 */
    List<Map<String, Object>> reserveList = new ArrayList<Map<String, Object>>();
    /** 已存在的预占数量 */
    Map<String, BigDecimal> reserveMap = new HashMap<String, BigDecimal>();
    /** 选单计划开始日期 **/
    private Long beginDate;
    /** 选单计划结束日期 **/
    private Long endDate;
    /** 存储缺料数量 **/
    private int shortageCount = 0;

    /** 存储存在关键件的map **/
    private Map<Integer, Boolean> existKeyPartMap = new HashMap<>();

    /** 齐套明细表数据对象 */
    private DynamicObject calcDetails;
    // endregion

    /**
     * 构造器
     * 
     * @param ctx
     *            计算环境
     */
    public CalcNetDemand(IMRPEnvProvider ctx) {
        super(ctx);
    }

    // region - execute override method

    @Override
    protected void innerExecute() {
        // Runs the whole step inside a not-supported transaction scope. The try-with-resources
        // closes the handle on every exit, including when a pass or the bisection search throws.
        try (TXHandle h = TX.notSupported("CalcNetDemand.execute")) {

            // Reset on every execution so BOM structures cached by an earlier run of this instance
            // are never reused for new data.
            bomCache = new HashMap<String, Integer>();
            bomChildrenCache = new HashMap<String, List<Integer>>();

            // Bound before restoreDatas fills the rows. Most helpers below work through these
            // fields, while restoreDatas and getRequireIndexs fetch the tables from ctx instead.
            this.bomTbl = ctx.bomDatas();
            this.requireTbl = ctx.requireDatas();
            this.supplyTbl = ctx.supplyDatas();

            /* 按物料计算（从缓存中还原） --- 1 */
            Map<String, Integer> materials = restoreDatas();

            // 计算前释放老的预占
            releaseReserve();

            // Sub-step 1 spans inventory warm-up through priority reordering. Elapsed time is
            // logged in minutes, so 90,000 ms is recorded as 1.5.
            long start = System.currentTimeMillis();
            lr.createSubStepLog(1, ResManager.loadKDString("", "CalcNetDemand_6",
                "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
            lr.saveStepLog(false);

            // 批量加载库存实时数据并预热执行下基础资料集合
            batchLoadInventory();

            /* 按物料计算（计算结束后扣减计算的物料清单） */
            reduceMaterial(materials);

            // 装配请求计算属性
            ctx.loadRequireMaterialExtProps();
            // Extended material properties are loaded only after rows are restored and
            // reduceMaterial has trimmed the enabled-material set, so moving these calls earlier
            // changes what they see.
            ctx.loadSupplyMaterialExtProps();
            // 装载弹性值
            ctx.getFlexDataTable().loadFlexValues();

            // 供应组织可用量计算
            new MRPCalQty4SupplyOrgStep(ctx).execute();

            // 执行优先级算法，处理可用量
            executeRequirePriorityStep();
            // Runs after the priority step so cached per-entry overrides replace calculated
            // levels. It must also precede getRequireIndexs, whose DYNAMIC walk and sortRequire
            // both read __PRIORITY_LEVEL__.
            reorderPriority();
            /* 执行优先级算法后，重新初始化迭代变量 */
            List<Integer> requireIndexs = getRequireIndexs(ctx);

            double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
            lr.updateSubStepLog(1, "entryoperatmin", time);

            /* 选单独立需求计算 --- 2 */
            start = System.currentTimeMillis();
            // One scratch key buffer and one details list are shared by all passes. Each pass
            // appends report rows to details, and createRSMappings extends and flushes the same
            // list.
            StringBuilder keyBuffer = new StringBuilder();
            List<Map<String, Object>> details = new ArrayList<Map<String, Object>>(requireTbl.size());
            lr.createSubStepLog(2, ResManager.loadKDString("", "CalcNetDemand_4",
                "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
            lr.saveStepLog(false);

            // t1 through t8 time each pass separately for CPSUtil.bizMetrics, independent of the
            // minute-based step log.
            long t1 = System.currentTimeMillis();
            // Pass 1 handles the independent rows from getRequireIndexs: no supply bill id,
            // positive quantity, not in-process, inside the optional date window and, for
            // select-bill plans, among the selected bills. Each row's remaining QTY and merged
            // quantity are written back to the table.
            calcIndependentRequire(1, allUsedSupplys, details, requireIndexs, keyBuffer);
            long t2 = System.currentTimeMillis();

            // Metric values are all stringified. priorityStrategy records which ordering the
            // passes used, since DYNAMIC and date ordering produce different row sequences.
            Map<String, Object> detail = new HashMap<String, Object>(8);
            detail.put("requireCount", String.valueOf(requireIndexs.size()));
            detail.put("requireTableSize", String.valueOf(requireTbl.size()));
            detail.put("supplyTableSize", String.valueOf(supplyTbl.size()));
            detail.put("bomTableSize", String.valueOf(bomTbl.size()));
            detail.put("priorityStrategy", String.valueOf(ctx.getPriorityLevelApplyType()));
            CPSUtil.bizMetrics(ctx, this.getClass().getName(), "CalcIndependentRequire",
                String.valueOf(requireIndexs.size()), t2 - t1, detail);

            // Reports the pass as finished, with the processed count and zero remaining.
            lr.updateSubStepLog(2, "entrydetailmsg",
                String.format(
                    ResManager.loadKDString("", "CalcNetDemand_7",
                        "mmc-mrp-mservice-controlnode", new Object[0]),
                    requireIndexs.size(), 0));
            lr.saveStepLog(false);

            // Pass 2 rows are those flagged __IS_CALC_REQUIRE__. They are walked in the same order
            // as getRequireIndexs: descending priority under DYNAMIC, otherwise ascending date.
            // For select-bill plans they are also restricted to the selected bills.
            List<Integer> orderIdx = new ArrayList<Integer>();
            PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
            ColumnDatas plCol;
            Iterator<Comparable<?>> iter;
            if (PriorityLevelApplyType.DYNAMIC == plat) {
                plCol = requireTbl.getCol(RequireField.__PRIORITY_LEVEL__.name());
                iter = plCol.descendingIterator();
            } else {
                plCol = requireTbl.getCol(RequireField.DATE.getName());
                iter = plCol.ascendingIterator();
            }

            // A select-bill plan is one whose cached selected-bill count parses above zero. A
            // missing value means a normal plan, and a non-numeric value throws
            // NumberFormatException.
            String json = MRPCacheManager.getInst().getData(ctx,
                MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
            boolean isSelectBillPlan = json == null ? false : Integer.parseInt(json) > 0;
            // Each cached value is a JSON array of billId and billEntryId pairs. The two ids are
            // joined into one string key, built the same way as the per-row key inside the loop
            // below, so membership can be tested with a set lookup.
            Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");
            Set<String> ids = new HashSet<String>(selectBills.size());

            if (isSelectBillPlan) {
                Iterator<Entry<String, String>> propsIter = selectBills.entrySet().iterator();
                while (propsIter.hasNext()) {
                    Entry<String, String> x = propsIter.next();
                    List<Object[]> list = JSON.parseArray(x.getValue(), Object[].class);
                    for (Object[] obj : list) {
                        Long billId = MRPUtil.convert(obj[0], 0L);
                        Long billEntryId = MRPUtil.convert(obj[1], 0L);
                        ids.add(billId + "" + billEntryId);
                    }
                }
            }

            // Each distinct priority or date value in the column yields the list of row indexes
            // carrying it.
            while (iter.hasNext()) {
                Comparable<?> val = iter.next();
                List<Integer> rows = plCol.get(val);

                Iterator<Integer> iterator = rows.iterator();
                while (iterator.hasNext()) {
                    Integer next = iterator.next();

                    RequireRowData reqData = requireTbl.fetchRow(next);
                    String id = MRPUtil.convert(reqData.get(RequireField.BILLID.getName()), 0L) + ""
                        + MRPUtil.convert(reqData.get(RequireField.BILLENTRYID.getName()), 0L);

                    if (isSelectBillPlan) {
                        if (ids.contains(id)
                            && MRPUtil.convert(reqData.getValue(RequireField.__IS_CALC_REQUIRE__.getName()),
                                Boolean.FALSE)) {
                            orderIdx.add(next);
                        }
                    } else {
                        if (MRPUtil.convert(reqData.getValue(RequireField.__IS_CALC_REQUIRE__.getName()),
                            Boolean.FALSE)) {
                            orderIdx.add(next);
                        }
                    }
                }
            }

            // Outside DYNAMIC mode the date walk only gathers the rows. sortRequire imposes the
            // final order: priority, then level, then date, then material, then quantity.
            if (PriorityLevelApplyType.DYNAMIC != plat) {
                sortRequire(orderIdx);
            }

            // Publishes the pass-2 row list as JSON. DisableCircularReferenceDetect makes fastjson
            // write repeated Integer instances as plain values instead of $ref references.
            ctx.putCustomParams("", JSON.toJSONString(orderIdx,
                new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));

            /* 所有齐套数据计算 --- 3 */
            lr.createSubStepLog(3, ResManager.loadKDString("齐套计算-在制需求", "CalcNetDemand_8",
                "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
            lr.saveStepLog(false);

            long t3 = System.currentTimeMillis();
            // Pass 2 matches each flagged row only against its own supply row. It therefore sees
            // the consumption already recorded in allUsedSupplys by pass 1.
            calcVirtualRequire(1, allUsedSupplys, details, orderIdx, keyBuffer);
            long t4 = System.currentTimeMillis();

            Map<String, Object> virtualDetail = new HashMap<String, Object>(8);
            virtualDetail.put("requireCount", String.valueOf(orderIdx.size()));
            virtualDetail.put("detailsCount", String.valueOf(details.size()));
            virtualDetail.put("supplyNodeCount", String.valueOf(allUsedSupplys.size()));
            CPSUtil.bizMetrics(ctx, this.getClass().getName(), "CalcVirtualRequire", String.valueOf(orderIdx.size()),
                t4 - t3, virtualDetail);

            lr.updateSubStepLog(3, "entrydetailmsg",
                String.format(
                    ResManager.loadKDString("", "CalcNetDemand_7",
                        "mmc-mrp-mservice-controlnode", new Object[0]),
                    orderIdx.size(), 0));
            lr.saveStepLog(false);

            // Published before pass 3 and again after orderIdx is appended, so the two writes
            // carry different lists.
            ctx.putCustomParams("", JSON.toJSONString(requireIndexs,
                new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));

            /* 关联需求数据计算 --- 4 */
            lr.createSubStepLog(4, ResManager.loadKDString("", "CalcNetDemand_12",
                "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
            lr.saveStepLog(false);
            long t5 = System.currentTimeMillis();
            // Pass 3 revisits the pass-1 rows. Rows whose QTY pass 1 brought to zero are skipped
            // by the positive-quantity check, and the rest are searched against new supply only.
            calcRelatedRequire(1, allUsedSupplys, details, requireIndexs, keyBuffer);
            long t6 = System.currentTimeMillis();

            Map<String, Object> relatedDetail = new HashMap<String, Object>(8);
            relatedDetail.put("requireCount", String.valueOf(requireIndexs.size()));
            relatedDetail.put("detailsCount", String.valueOf(details.size()));
            relatedDetail.put("supplyNodeCount", String.valueOf(allUsedSupplys.size()));
            CPSUtil.bizMetrics(ctx, this.getClass().getName(), "CalcRelatedRequire", String.valueOf(requireIndexs.size()),
                t6 - t5, relatedDetail);

            lr.updateSubStepLog(4, "entrydetailmsg",
                String.format(
                    ResManager.loadKDString("", "CalcNetDemand_7",
                        "mmc-mrp-mservice-controlnode", new Object[0]),
                    requireIndexs.size(), 0));
            lr.saveStepLog(false);

            // Appending mutates requireIndexs itself, so from here on it holds the pass-1 rows
            // followed by the pass-2 rows.
            requireIndexs.addAll(orderIdx);

            ctx.putCustomParams("", JSON.toJSONString(requireIndexs,
                new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
            // existKeyPartMap is filled during the passes by createChildrenStruct and the stat
            // nodes, so it is published only after all three passes.
            ctx.putCustomParams("", JSON.toJSONString(existKeyPartMap,
                new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
            /* 构造映射关系并分装表格数据 --- 5 */
            int detailsBeforeMapping = details.size();
            // The detail count is sampled just before this because createRSMappings appends and
            // batch-writes rows. The number actually written accumulates in the inherited
            // dataAmount, which the metric below reports.
            long t7 = System.currentTimeMillis();
            createRSMappings(details);
            long t8 = System.currentTimeMillis();

            Map<String, Object> mappingDetail = new HashMap<String, Object>(8);
            mappingDetail.put("detailsCount", String.valueOf(detailsBeforeMapping));
            mappingDetail.put("supplyNodeCount", String.valueOf(allUsedSupplys.size()));
            mappingDetail.put("reserveCount", String.valueOf(reserveList.size()));
            mappingDetail.put("shortageCount", String.valueOf(shortageDetails.size()));
            CPSUtil.bizMetrics(ctx, this.getClass().getName(), "CreateRSMappings", String.valueOf(dataAmount),
                t8 - t7, mappingDetail);
            // 更新缺料信息
            if (!shortageDetails.isEmpty()) {
                // 批量执行sql脚本，持久化shortageDetails数据
                shortageCount += CPSUtil.batchExecuteSql(shortageDetails, getShortageObj().getLong(""),
                    "mrp_cps_shortage.entryentity", false);
            }

            // start was reset when pass 1 began, so sub-step 2 is charged with all three passes,
            // mapping and shortage saving, not pass 1 alone.
            time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
            lr.updateSubStepLog(2, "entryoperatmin", time);
            // Total shortage rows written by every flush, including the final flush just above.
            ctx.putCustomParams("shortageCount", String.valueOf(shortageCount));
        }
    }

    // endregion

    // region - private method implementation

    /** 数据还原 */
    private Map<String, Integer> restoreDatas() {
        /* 获取所有层级搜索出的所有物料 */
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();

        // 取得所有需要处理的物料
        Set<String> allReqIds = getAllReqStockMaterials();

        // Sub-step 0 reports restore progress after each LLC layer and once more for the leftover
        // materials.
        lr.createSubStepLog(0, ResManager.loadKDString("", "CalcNetDemand_0",
            "mmc-mrp-mservice-controlnode", new Object[0]), stepIdx);
        lr.saveStepLog(false);

        /* 遍历处理每一层级的数据集合 */
        int count = 0;
        long start = System.currentTimeMillis();
        /* 从缓存中获取触发供需的物料ID值 */
        Map<String, Integer> materials =
            MRPCacheManager.getDStore(ctx.getMRPContextId()).mapGetAll(MRPRuntimeConsts.getSummarizeKey(ctx.getMRPContextId()));
        // materials maps material id to its cached summary count. Layers come from the BOM LLC
        // list and null layers are skipped. restoreDatas(Set, Map) ignores ids whose count is
        // missing or zero.
        for (Set<String> mIds : llc2m) {
            if (mIds == null) {
                continue;
            }

            restoreDatas(mIds, materials);
            // Removing each restored layer leaves allReqIds holding only materials outside every
            // layer; the block below restores those. Its size also serves as the remaining
            // estimate. Example: 10 ids and a first layer holding 4 of them logs 4 restored and 6
            // remaining.
            allReqIds.removeAll(mIds);
            count += mIds.size();

            lr.updateSubStepLog(0, "entrydetailmsg",
                String.format(
                    ResManager.loadKDString("按照物料已还原：%1$s，预计剩余：%2$s。", "CalcNetDemand_3",
                        "mmc-mrp-mservice-controlnode", new Object[0]),
                    count, allReqIds.size()));
            lr.saveStepLog(false);
        }

        // 还原不在层级物料清单内的剩余物料
        if (!allReqIds.isEmpty()) {
            // count adds every leftover id, even those restoreDatas skips for a zero or missing
            // count, so the log shows requested ids rather than ids actually restored.
            restoreDatas(allReqIds, materials);
            count += allReqIds.size();

            lr.updateSubStepLog(0, "entrydetailmsg",
                String.format(
                    ResManager.loadKDString("按照物料已还原：%1$s，预计剩余：%2$s。", "CalcNetDemand_3",
                        "mmc-mrp-mservice-controlnode", new Object[0]),
                    count, 0));
            lr.saveStepLog(false);
        }
        // 没有在制品供给转需求时，所有供给都不标记为在制
        PlanModel planModel = ctx.getService(PlanModel.class);
        // When the in-process supply to requirement setting is empty, every supply row gets
        // ISONWORK false. Pass 1's yield conversion needs an in-process supply, so it never
        // applies in that case.
        if (planModel.getWipSupply2Require().isEmpty()) {
            SupplymentDataTable supplyDatas = ctx.supplyDatas();
            for (int i = 0; i < supplyDatas.size(); i++) {
                supplyDatas.updateValue(SupplyField.ISONWORK.getName(), i, false);
            }
        }
        double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
        lr.updateSubStepLog(0, "entryoperatmin", time);
        // The returned map is mutated afterwards by reduceMaterial.
        return materials;
    }

    /** 缩减计算过的物料 */
    private void reduceMaterial(Map<String, Integer> materials) {
        // Drops materials whose cached count is zero before the map is intersected with the plan's
        // material sets.
        Iterator<Entry<String, Integer>> it = materials.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Integer> entry = it.next();
            if (0 == entry.getValue()) {
                it.remove();
            }
        }

        // keySet is a live view, so retainAll removes entries from materials itself. Example:
        // materials {A:2, C:1}, originally enabled {A, B} and enabled {A, B, D} leave materials
        // {A:2} and enabled {A}.
        Set<String> set = materials.keySet();
        MtPlanInfoModel mtPlanInfoModel = ctx.getService(MtPlanInfoModel.class);
        set.retainAll(mtPlanInfoModel.getOriEnabledMaterialIds());
        Set<String> enabledMaterialIds = mtPlanInfoModel.getEnabledMaterialIds();
        enabledMaterialIds.retainAll(set);
        mtPlanInfoModel.setEnabledMaterialIds(enabledMaterialIds);
        // The cached material table is rewritten so later steps read the trimmed enabled set.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMaterialTableKey(ctx.getMRPContextId()),
            JSON.toJSONString(enabledMaterialIds,
                new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
    }

    /**
     * 获取所有迭代的请求行数据
     * 
     * @param ctx
     *            计算环境
     */
    private List<Integer> getRequireIndexs(IMRPEnvProvider ctx) {
        // Both orders read a column index. DYNAMIC walks priority levels from high to low; any
        // other mode walks require dates from early to late and is re-sorted at the end.
        PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
        RequirementDataTable requireTbl = ctx.requireDatas();
        ColumnDatas plCol;
        Iterator<Comparable<?>> iter;
        if (PriorityLevelApplyType.DYNAMIC == plat) {
            plCol = requireTbl.getCol(RequireField.__PRIORITY_LEVEL__.name());
            iter = plCol.descendingIterator();
        } else {
            plCol = requireTbl.getCol(RequireField.DATE.getName());
            iter = plCol.ascendingIterator();
        }

        List<Integer> indexs = new ArrayList<Integer>(16);

        String json = MRPCacheManager.getInst().getData(ctx,
            MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        boolean isSelectBillPlan = json == null ? false : Integer.parseInt(json) > 0;

        // The window is read only when both parameters exist. It is kept in beginDate and endDate,
        // which releaseSelectBills also sets and reads. A non-numeric value throws
        // NumberFormatException.
        if (ctx.getCustomParams("cps_begin") != null && ctx.getCustomParams("") != null) {
            beginDate = Long.valueOf(ctx.getCustomParams("cps_begin"));
            endDate = Long.valueOf(ctx.getCustomParams(""));
        }

        if (isSelectBillPlan) {
            Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");
            Set<String> ids = new HashSet<String>(selectBills.size());
            Iterator<Entry<String, String>> propsIter = selectBills.entrySet().iterator();
            while (propsIter.hasNext()) {
                Entry<String, String> x = propsIter.next();
                List<Object[]> list = JSON.parseArray(x.getValue(), Object[].class);
                for (Object[] obj : list) {
                    Long billId = MRPUtil.convert(obj[0], 0L);
                    Long billEntryId = MRPUtil.convert(obj[1], 0L);
                    ids.add(billId + "" + billEntryId);
                }
            }
            while (iter.hasNext()) {
                Comparable<?> val = iter.next();
                List<Integer> rows = plCol.get(val);
                for (Integer idx : rows) {
                    RequireRowData reqData = requireTbl.fetchRow(idx);
                    String id = MRPUtil.convert(reqData.get(RequireField.BILLID.getName()), 0L) + ""
                        + MRPUtil.convert(reqData.get(RequireField.BILLENTRYID.getName()), 0L);
                    // Runs for every visited row, before the quantity and date filters. Rows
                    // excluded later therefore still get their picked-quantity virtual supply and
                    // their children's unit-usage update.
                    addOnWorkSupply(reqData);
                    // 只有在制品修改数量维护在制品计数数量
                    updateStockRequire(reqData);
                    BigDecimal netDemand =
                        MRPUtil.convert(reqData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                    Object supplyId = reqData.getValue(RequireField.SUPPLYBILLID.getName());
                    boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) > 0;
                    // Bounds are inclusive and CPSDATE takes precedence over DATE. Example: begin
                    // 100 and end 200 keep dates 100 and 200 but skip 99 and 201.
                    if (beginDate != null && endDate != null) {
                        Long requireDate = 0L;
                        if (reqData.getValue(RequireField.CPSDATE.getName()) != null) {
                            requireDate = MRPUtil.convert(reqData.getValue(RequireField.CPSDATE.getName()), 0L);
                        } else {
                            requireDate = MRPUtil.convert(reqData.getValue(RequireField.DATE.getName()), 0L);
                        }
                        // 如果日期小于开始时间 或者大于结束时间
                        if ((beginDate.compareTo(requireDate) > 0) || (endDate.compareTo(requireDate) < 0)) {
                            continue;
                        }
                    }
                    Boolean isOnWork =
                        MRPUtil.convert(reqData.getValue(RequireField.__ISONWORK__.getName()), Boolean.FALSE);
                    // Kept rows carry no parent supply bill id, have a positive quantity, belong
                    // to a selected bill and are not in-process.
                    if (supplyId == null && isCalc && ids.contains(id) && !isOnWork) {
                        indexs.add(idx);
                    }
                }
            }
        } else {
            while (iter.hasNext()) {
                Comparable<?> val = iter.next();
                List<Integer> rows = plCol.get(val);
                for (Integer idx : rows) {
                    RequireRowData reqData = requireTbl.fetchRow(idx);
                    addOnWorkSupply(reqData);
                    // 从请求数据中获取对应在制品，并且做相应更新
                    updateStockRequire(reqData);

                    BigDecimal netDemand =
                        MRPUtil.convert(reqData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);

                    Object supplyId = reqData.getValue(RequireField.SUPPLYBILLID.getName());

                    if (beginDate != null && endDate != null) {
                        Long requireDate = 0L;
                        if (reqData.getValue(RequireField.CPSDATE.getName()) != null) {
                            requireDate = MRPUtil.convert(reqData.getValue(RequireField.CPSDATE.getName()), 0L);
                        } else {
                            requireDate = MRPUtil.convert(reqData.getValue(RequireField.DATE.getName()), 0L);
                        }
                        // 如果日期小于开始时间 或者大于结束时间
                        if ((beginDate.compareTo(requireDate) > 0) || (endDate.compareTo(requireDate) < 0)) {
                            continue;
                        }
                    }

                    boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) > 0;
                    Boolean isOnWork =
                        MRPUtil.convert(reqData.getValue(RequireField.__ISONWORK__.getName()), Boolean.FALSE);
                    // Same criteria as the select-bill branch, without the selected-bill check.
                    if (supplyId == null && isCalc && !isOnWork) {
                        indexs.add(idx);
                    }
                }
            }
        }

        // DYNAMIC keeps the high-to-low priority walk order; other modes are re-sorted by
        // sortRequire.
        if (PriorityLevelApplyType.DYNAMIC != plat) {
            sortRequire(indexs);
        }

        return indexs;
    }

    /**
     * A null or empty calculatableIds set makes every row calculable. Otherwise only rows whose
     * material id, compared as a string, is listed are processed by the passes.
     */
    protected boolean isCalculatableData(RequireRowData reqData) {
        String mId = String.valueOf(reqData.getValue(RequireField.MATERIAL.getName()));
        if (calculatableIds != null && !calculatableIds.isEmpty()) {
            return calculatableIds.contains(mId);
        }

        return true;
    }

    /**
     * 更新在制品请求信息
     * 
     * @param reqData
     *            请求行数据
     */
    private void updateStockRequire(RequireRowData reqData) {
        // Only in-process requirement rows are handled. Each one derives per-unit usage for the
        // child rows that point to it.
        Boolean isOnWork = MRPUtil.convert(reqData.getValue(RequireField.__ISONWORK__.getName()), Boolean.FALSE);
        if (isOnWork) {
            // Child rows are those whose SUPPLYBILLID equals this row's BILLENTRYID. The parent
            // quantity is ORIGINQTY of the supply row that MRPUtil.findSupOrReqIndex matches to
            // this requirement.
            Long billEntryId =
                MRPUtil.convert(reqData.getValue(RequireField.BILLENTRYID.getName()), Long.valueOf(0L));
            List<Integer> subRows = requireTbl.getCol(RequireField.SUPPLYBILLID.getName())
                .get(billEntryId);
            Integer supplyIdx = MRPUtil.findSupOrReqIndex(ctx, true, reqData.getRowIdx());
            BigDecimal qty = MRPUtil.convert(supplyTbl.getValue(SupplyField.ORIGINQTY.getName(), supplyIdx),
                BigDecimal.ZERO);
            // qty即为父件行数量
            if (qty.compareTo(BigDecimal.ZERO) > 0 && !subRows.isEmpty()) {
                // Reached only with a positive parent quantity and at least one child, so the
                // division by qty in the first-visit branch never sees zero.
                for (Integer idx : subRows) {
                    RequireRowData subReqData = requireTbl.fetchRow(idx);
                    subReqData.getValue(RequireField.BASEUNIT.getName());
                    // 基本单位分子分母都有值，则已经转换过，获取分子分母的比即为单用量
                    if (subReqData.getValue(RequireField.MODULENUMERATOR.getName()) != null
                        && subReqData.getValue(RequireField.MODULEDENOMINATOR.getName()) != null) {
                        // The stored numerator over the stored denominator gives the unit usage to
                        // 12 places, half up: 6 over 4 gives 1.5. If the denominator is zero,
                        // divide throws ArithmeticException.
                        BigDecimal childQty = MRPUtil.convert(
                            subReqData.getValue(RequireField.MODULENUMERATOR.getName()), BigDecimal.ZERO);
                        BigDecimal denominator = MRPUtil.convert(
                            subReqData.getValue(RequireField.MODULEDENOMINATOR.getName()), BigDecimal.ZERO);
                        subReqData.update(RequireField.__DEPENDENT_UNIT_QTY__.getName(),
                            childQty.divide(denominator, 12, BigDecimal.ROUND_HALF_UP));
                    }
                    // 基本单位分子分母都没值，则第一次使用，默认获取子件总需求即为子件分子，父件行数量即为分母
                    else {
                        // First visit stores the child's total QTY as numerator and the parent
                        // quantity as denominator, so any later visit takes the branch above and
                        // keeps the original ratio. Example: child 30 and parent 10 give unit
                        // usage 3.
                        BigDecimal childQty =
                            MRPUtil.convert(subReqData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                        subReqData.update(RequireField.MODULENUMERATOR.getName(), childQty);
                        subReqData.update(RequireField.MODULEDENOMINATOR.getName(), qty);

                        subReqData.update(RequireField.__DEPENDENT_UNIT_QTY__.getName(),
                            childQty.divide(qty, 12, BigDecimal.ROUND_HALF_UP));
                    }
                }
            }
        }
    }

    /**
     * 对需求索引重新排序
     * 
     * @param indexs
     *            排序前需求索引
     */
    private void sortRequire(List<Integer> indexs) {
        // Maps material id to its LLC layer index. A material listed in several layers keeps the
        // highest index, because later puts overwrite earlier ones.
        Map<String, Integer> llcMap = new HashMap<String, Integer>(16);;
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        for (int i = 0; i < llc2m.size(); i++) {
            Set<String> mids = llc2m.get(i);
            Iterator<String> iterator = mids.iterator();
            while (iterator.hasNext()) {
                String mid = iterator.next();
                llcMap.put(mid, i);
            }
        }

        // Order is priority descending, then layer ascending, then date ascending, then material
        // id ascending, then quantity ascending. Example: priorities 5 and 3 put the 5 first;
        // equal priorities with layers 0 and 2 put layer 0 first.
        indexs.sort(new Comparator<Integer>() {

            @Override
            public int compare(Integer idx1, Integer idx2) {
                RequireRowData reqData1 = requireTbl.fetchRow(idx1);
                RequireRowData reqData2 = requireTbl.fetchRow(idx2);
                Long requireDate1 = MRPUtil.convert(reqData1.getValue(RequireField.DATE.getName()), 0L);
                Long requireDate2 = MRPUtil.convert(reqData2.getValue(RequireField.DATE.getName()), 0L);
                Long material1 = MRPUtil.convert(reqData1.getValue(RequireField.MATERIAL.getName()), 0L);
                Long material2 = MRPUtil.convert(reqData2.getValue(RequireField.MATERIAL.getName()), 0L);
                // Materials in no layer get Integer.MAX_VALUE and sort after every layered
                // material of the same priority.
                Integer llc1 = llcMap.getOrDefault(material1.toString(), Integer.MAX_VALUE);
                Integer llc2 = llcMap.getOrDefault(material2.toString(), Integer.MAX_VALUE);

                Integer priorityLevel1 =
                    MRPUtil.convert(reqData1.getValue(RequireField.__PRIORITY_LEVEL__.getName()), 0);
                Integer priorityLevel2 =
                    MRPUtil.convert(reqData2.getValue(RequireField.__PRIORITY_LEVEL__.getName()), 0);
                if (priorityLevel1.equals(priorityLevel2)) {
                    if (llc1.equals(llc2)) {
                        if (requireDate1.equals(requireDate2)) {
                            if (material1.equals(material2)) {
                                BigDecimal requireQty1 = MRPUtil
                                    .convert(reqData1.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                                BigDecimal requireQty2 = MRPUtil
                                    .convert(reqData2.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                                return requireQty1.compareTo(requireQty2);
                            } else {
                                return material1.compareTo(material2);
                            }
                        } else {
                            return requireDate1.compareTo(requireDate2);
                        }
                    } else {
                        return llc1.compareTo(llc2);
                    }
                } else {
                    // Arguments are swapped so that higher priority sorts first.
                    return priorityLevel2.compareTo(priorityLevel1);
                }
            }
        });
    }

    /** 获取所有需要还原的需求及供给物料 */
    private Set<String> getAllReqStockMaterials() {
        // Starts from the BOM's require materials plus the enabled materials. It then adds
        // material lists cached per resource for resources whose source bill is in the fixed
        // require list and, further below, in the supply list.
        Set<String> allReqIds = new HashSet<String>(ctx.bomDatas().getRequireMaterials());
        allReqIds.addAll(ctx.getEnableMaterialIds());
        PlanModel planModel = ctx.getService(PlanModel.class);
        Set<Long> resourceIds =
            planModel.getEnabledRequires().stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection dqs =
            QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number,billfieldtransfer.srcbill srcbill",
                new QFilter[] {new QFilter("", "", resourceIds)});
        List<String> requireBills =
            Arrays.asList("pom_mftstock", "om_mftstock", "mrp_planorder", "om_componentlist", "prop_mftstock");
        for (DynamicObject obj : dqs) {
            if (requireBills.contains(obj.getString(""))) {
                String id = obj.getString("");
                // The resource's cached event id is part of the key of its material list. A
                // missing list adds nothing.
                String eventid = MRPCacheManager.getInst().getData(ctx, id);
                List<String> list =
                    JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey(eventid, id)),
                        String.class);
                if (list != null) {
                    allReqIds.addAll(list);
                }

                // 补充初始化尚未加载计划信息的物料
                MtPlanInfoModel mtPlanInfoModel = ctx.getService(MtPlanInfoModel.class);
                RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
                // Materials that were originally enabled but are not yet enabled still lack plan
                // info. Example: allReqIds {A, B, C}, originally enabled {A, B} and enabled {A}
                // give {B}. B is then initialised and added to the enabled set, the model and the
                // cache.
                Set<String> notInitMids = new HashSet<String>(allReqIds);
                notInitMids.retainAll(mtPlanInfoModel.getOriEnabledMaterialIds());
                notInitMids.removeAll(mtPlanInfoModel.getEnabledMaterialIds());
                if (!notInitMids.isEmpty()) {
                    requireDataModel.initMaterialPlanInfos(false, notInitMids);
                    Set<String> enabledMaterialIds = mtPlanInfoModel.getEnabledMaterialIds();
                    enabledMaterialIds.addAll(notInitMids);
                    // 同时更新ctx里的启用物料
                    mtPlanInfoModel.setEnabledMaterialIds(enabledMaterialIds);
                    // 同时更新缓存
                    MRPCacheManager.getInst().putData(ctx,
                        MRPRuntimeConsts.getMaterialTableKey(ctx.getMRPContextId()),
                        JSON.toJSONString(enabledMaterialIds,
                            new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
                    // Plan info entries whose value stayed null after initialisation are removed,
                    // so later lookups only see materials with plan info.
                    Map<String, Map<String, Object>> materialPlanInfos = mtPlanInfoModel.getMaterialPlanInfos();

                    // 移除没取到物料信息的条目
                    Iterator<Entry<String, Map<String, Object>>> iterator =
                        materialPlanInfos.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, Map<String, Object>> next = iterator.next();
                        if (next.getValue() == null) {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // 检索直接供给涉及的物料
        resourceIds = planModel.getEnabledSupplys().stream().map(Long::valueOf).collect(Collectors.toSet());
        // Repeats the same collection and plan-info initialisation for enabled supply resources,
        // using the supply bill list.
        dqs = QueryServiceHelper.query("mrp_resource_dataconfig",
            "id,name,number,billfieldtransfer.srcbill srcbill", new QFilter[] {new QFilter("", "", resourceIds)});
        List<String> supplyBills = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder",
            "pm_om_purorderbill", "prop_mftorder");
        for (DynamicObject obj : dqs) {
            if (supplyBills.contains(obj.getString(""))) {
                String id = obj.getString("");
                String eventid = MRPCacheManager.getInst().getData(ctx, id);
                List<String> list =
                    JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey(eventid, id)),
                        String.class);
                if (list != null) {
                    allReqIds.addAll(list);
                }

                MtPlanInfoModel mtPlanInfoModel = ctx.getService(MtPlanInfoModel.class);
                RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
                Set<String> notInitMids = new HashSet<String>(allReqIds);
                notInitMids.retainAll(mtPlanInfoModel.getOriEnabledMaterialIds());
                notInitMids.removeAll(mtPlanInfoModel.getEnabledMaterialIds());
                if (!notInitMids.isEmpty()) {
                    requireDataModel.initMaterialPlanInfos(false, notInitMids);
                    Set<String> enabledMaterialIds = mtPlanInfoModel.getEnabledMaterialIds();
                    enabledMaterialIds.addAll(notInitMids);
                    // 同时更新ctx里的启用物料
                    mtPlanInfoModel.setEnabledMaterialIds(enabledMaterialIds);
                    // 同时更新缓存
                    MRPCacheManager.getInst().putData(ctx,
                        MRPRuntimeConsts.getMaterialTableKey(ctx.getMRPContextId()),
                        JSON.toJSONString(enabledMaterialIds,
                            new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
                    Map<String, Map<String, Object>> materialPlanInfos = mtPlanInfoModel.getMaterialPlanInfos();

                    // 移除没取到物料信息的条目
                    Iterator<Entry<String, Map<String, Object>>> iterator =
                        materialPlanInfos.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, Map<String, Object>> next = iterator.next();
                        if (next.getValue() == null) {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // The returned set is a new HashSet, and restoreDatas removes layers from it as it goes.
        return allReqIds;
    }

    /**
     * 创建供需关系映射列表
     * 
     * @param details
     *            需要封装映射项的集合
     */
    private void createRSMappings(List<Map<String, Object>> details) {
        // Collects every full usage path that addMapping sees. The level rows built from them are
        // added only after all supplies are mapped.
        Set<String> usagePaths = new HashSet<String>();
        PlanModel planModel = ctx.getService(PlanModel.class);

        // The detail header is saved once, so its id can parent every batch of detail entries
        // written below.
        if (calcDetails == null) {
            calcDetails = BusinessDataServiceHelper.newDynamicObject("");
            calcDetails.set("caculatelog", ctx.getRunLogNumber());
            calcDetails.set("mrpplan", planModel.getPlanId());
            calcDetails.set("createtime", System.currentTimeMillis());
            calcDetails.set("runtype", ctx.getRunLog().getString("runtype"));
            SaveServiceHelper.save(new DynamicObject[] {calcDetails});
        }
        // 取出各资源的预占类型
        Map<String, String> reserveType = new HashMap<String, String>(8);
        // Maps resource id to its reservation type, for createCPSReserveDatas.
        DynamicObjectCollection col = planModel.getPlan().getDynamicObjectCollection("scentryentity");
        for (DynamicObject entry : col) {
            reserveType.put(entry.getString("resourceregisters.id"), entry.getString("reservetype"));
        }
        // Every node, virtual or real, yields detail rows from three kinds of recorded use:
        // dependent requirements, BOM consumption and dependent supplies.
        for (Entry<Integer, CPSSupplyStatNode> entry : allUsedSupplys.entrySet()) {
            ctx.testEnvStatus();
            Integer supplyIdx = entry.getKey();
            RowData supply = supplyTbl.fetchRow(supplyIdx);
            CPSSupplyStatNode node = entry.getValue();
            // Keys start with the requirement row index. Each value maps a level key to the
            // quantity used at that level.
            node.visitConsume4Deps((k, v) -> {
                Integer idx = Integer.valueOf(k.split("")[0]);
                addMapping(idx, v, supply, usagePaths, details, (levelKey, row) -> {
                    // Default edit reason. When the second-to-last level-key segment is not -1, it
                    // is read as a supply row index and that row's model number is formatted into
                    // the reason.
                    String name =
                        ResManager.loadKDString("生产工单（领料）", "CalcNetDemand_1", "mmc-mrp-mservice-controlnode",
                            new Object[0]);
                    String[] parts = levelKey.split("");
                    if (parts.length > 0 && !"-1".equals(parts[parts.length - 2])) {
                        name = String.format("",
                            supplyTbl.getValue(CommonField.__MODEL_NUMBER__.name(),
                                Integer.parseInt(parts[parts.length - 2])),
                            ResManager.loadKDString("", "CalcNetDemand_13",
                                "mmc-mrp-mservice-controlnode", new Object[0]));
                    }
                    row.put("editreason", name);
                    // ishandle is set before setFullSetStatus because that method reads it when no
                    // complete-set result exists for the key.
                    row.put("ishandle", MRPUtil.convert(
                        supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE));

                    // addMapping sets yieldratio to zero. Only in-process supplies replace it,
                    // with the supply's YIELD and 1 as the conversion default.
                    if (MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISONWORK.getName()),
                        Boolean.FALSE)) {
                        row.put("yieldratio", MRPUtil.convert(
                            supply.getValue(DefaultField.SupplyField.YIELD.getName()), BigDecimal.ONE));
                    }

                    // 齐套时间来自遍历后的齐套状态设置
                    String rowKey = idx + "" + supplyIdx;
                    // The key pairs requirement row and supply row in the same way
                    // searchMaxCompleteQty builds it from its stat node, so the stored status and
                    // date are found.
                    setFullSetStatus(rowKey, row);
                    RequireRowData require = requireTbl.fetchRow(idx);
                    String rid = String.valueOf(require.getValue(RequireField.MATERIAL.getName()));
                    String sid = String.valueOf(supply.getValue(SupplyField.MATERIAL.getName()));
                    RequireRowData requireData = node.getRequireData(k, levelKey);
                    // 请求与供给不同物料，需要将子件需求相关信息分录赋值
                    if (!rid.equals(sid) && requireData != null) {
                        // When supply and requirement materials differ, the row maps a child
                        // requirement. Its warehouse, plan scope, attribute and scrap settings
                        // then come from the child row.
                        row.put("demandwarehouse", requireData.getValue(RequireField.WAREHOUSE.getName()));
                        row.put("demandplanscope", requireData.getValue(RequireField.PLANSCOPE.getName()));
                        row.put("materialattr", requireData.getValue(RequireField.MATERIALATTR.getName()));
                        // 物料损耗率
                        row.put("scrapratio", requireData.getValue(RequireField.__SCRAPRATIO__.getName()));
                        // 动态损耗率
                        row.put("dynamicscrapratio",
                            requireData.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
                        // 固定损耗
                        row.put("fixscrap", requireData.getValue(RequireField.__FIXSCRAP__.getName()));
                        // 动态损耗公式
                        row.put("dynamicscrapformula",
                            requireData.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
                    }
                    // Key-part and replacement fields are copied whenever the level's requirement
                    // row is known, whether or not the materials differ.
                    if (requireData != null) {
                        // 关键件，存在关键件信息
                        row.put("iskeypart", requireData.getValue(RequireField.__IS_KEYPART__.getName()));
                        row.put("existkeypart", requireData.getValue(RequireField.__EXIST_KEYPART__.getName()));
                        row.put("replaceplan", requireData.getValue(RequireField.REPLACEPLAN.getName()));
                        row.put("replacepriority", requireData.getValue(RequireField.REPLACEPRIORITY.getName()));
                        row.put("ismianreplace", requireData.getValue(RequireField.ISREPLACEPLANMM.getName()));
                        row.put("isreplace", requireData.getValue(RequireField.ISREPLACE.getName()));
                        // 需求日期
                        row.put("demanddate", requireData.getValue(RequireField.DATE.getName()));
                    }
                    // Returning true makes addMapping keep the row and deduct the used quantity
                    // from the supply.
                    return true;
                });
            });
            // BOM consumption rows also create reservation records, but only when the level's
            // requirement row is known.
            node.visitConsume4BOMs((k, v) -> {
                Integer idx = Integer.valueOf(k.split("")[0]);
                addMapping(idx, v, supply, usagePaths, details, (levelKey, row) -> {
                    RequireRowData require = requireTbl.fetchRow(idx);
                    String rid = String.valueOf(require.getValue(RequireField.MATERIAL.getName()));
                    String sid = String.valueOf(supply.getValue(SupplyField.MATERIAL.getName()));
                    RequireRowData requireData = node.getRequireData(k, levelKey);
                    if (null != requireData) {
                        row.put("demanddate", requireData.getValue(RequireField.DATE.getName()));
                        ReserveUtil.createCPSReserveDatas(planModel, reserveList, reserveType, requireData, supply,
                            row, require);
                    }
                    // Same material means the supply serves the top requirement directly, so the
                    // edit reason comes from the supply bill. A different material clears the
                    // reason and copies child demand fields.
                    if (rid.equals(sid)) {
                        if ("".equals(supply.getValue(SupplyField.BILLID.getName()))) {
                            row.put("editreason", "PLAN");
                        } else {
                            row.put("editreason", supply.getValue(CommonField.__MODEL_NUMBER__.name()));
                        }
                    } else {
                        row.put("editreason", "");
                        if (requireData != null) {
                            row.put("demandwarehouse", requireData.getValue(RequireField.WAREHOUSE.getName()));
                            row.put("demandplanscope", requireData.getValue(RequireField.PLANSCOPE.getName()));
                            row.put("materialattr", requireData.getValue(RequireField.MATERIALATTR.getName()));
                            row.put("scrapratio", requireData.getValue(RequireField.__SCRAPRATIO__.getName()));
                            // 动态损耗率
                            row.put("dynamicscrapratio",
                                requireData.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
                            // 固定损耗
                            row.put("fixscrap", requireData.getValue(RequireField.__FIXSCRAP__.getName()));
                            // 动态损耗公式
                            row.put("dynamicscrapformula",
                                requireData.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
                        }
                    }

                    if (requireData != null) {
                        // 关键件，存在关键件信息
                        row.put("iskeypart", requireData.getValue(RequireField.__IS_KEYPART__.getName()));
                        row.put("existkeypart", requireData.getValue(RequireField.__EXIST_KEYPART__.getName()));
                        row.put("replaceplan", requireData.getValue(RequireField.REPLACEPLAN.getName()));
                        row.put("replacepriority", requireData.getValue(RequireField.REPLACEPRIORITY.getName()));
                        row.put("ismianreplace", requireData.getValue(RequireField.ISREPLACEPLANMM.getName()));
                        row.put("isreplace", requireData.getValue(RequireField.ISREPLACE.getName()));
                    }

                    row.put("ishandle", MRPUtil.convert(
                        supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE));

                    // 齐套时间来自遍历后的齐套状态设置
                    String rowKey = idx + "" + supplyIdx;
                    setFullSetStatus(rowKey, row);
                    return true;
                });
            });

            // Dependent-supply rows also carry the child's work centre and operation. Here
            // createCPSReserveDatas is called even when the level's requirement row is null.
            node.visitConsumeQty4DepSupplys((k, v) -> {
                Integer idx = Integer.valueOf(k.split("")[0]);
                addMapping(idx, v, supply, usagePaths, details, (levelKey, row) -> {
                    String[] parts = levelKey.split("");
                    if (parts.length > 0 && !"-1".equals(parts[parts.length - 2])) {
                        row.put("editreason",
                            supplyTbl.getValue(CommonField.__MODEL_NUMBER__.name(),
                                Integer.parseInt(parts[parts.length - 2])));
                    }
                    row.put("ishandle", MRPUtil.convert(
                        supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE));
                    // 齐套时间来自遍历后的齐套状态设置
                    String rowKey = idx + "" + supplyIdx;
                    setFullSetStatus(rowKey, row);
                    RequireRowData requireData = node.getRequireData(k, levelKey);
                    if (null != requireData) {
                        row.put("demanddate", requireData.getValue(RequireField.DATE.getName()));
                    }
                    RequireRowData require = requireTbl.fetchRow(idx);
                    String rid = String.valueOf(require.getValue(RequireField.MATERIAL.getName()));
                    String sid = String.valueOf(supply.getValue(SupplyField.MATERIAL.getName()));
                    ReserveUtil.createCPSReserveDatas(planModel, reserveList, reserveType, requireData, supply, row,
                        require);
                    // 子件需求则补充子件需求信息
                    if (!rid.equals(sid) && requireData != null) {
                        // 工序信息
                        row.put("workcenter", requireData.getValue(RequireField.WORKCENTER.getName()));
                        row.put("operationno", requireData.getValue(RequireField.OPERATIONNO.getName()));
                        row.put("operationdesc", requireData.getValue(RequireField.OPERATIONDESC.getName()));
                        row.put("operation", requireData.getValue(RequireField.OPERATION.getName()));
                        // 公共
                        row.put("demandwarehouse", requireData.getValue(RequireField.WAREHOUSE.getName()));
                        row.put("demandplanscope", requireData.getValue(RequireField.PLANSCOPE.getName()));
                        row.put("materialattr", requireData.getValue(RequireField.MATERIALATTR.getName()));
                        row.put("scrapratio", requireData.getValue(RequireField.__SCRAPRATIO__.getName()));
                        // 动态损耗率
                        row.put("dynamicscrapratio",
                            requireData.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
                        // 固定损耗
                        row.put("fixscrap", requireData.getValue(RequireField.__FIXSCRAP__.getName()));
                        // 动态损耗公式
                        row.put("dynamicscrapformula",
                            requireData.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
                    }
                    if (requireData != null) {
                        // 关键件，存在关键件信息
                        row.put("iskeypart", requireData.getValue(RequireField.__IS_KEYPART__.getName()));
                        row.put("existkeypart", requireData.getValue(RequireField.__EXIST_KEYPART__.getName()));
                        row.put("replaceplan", requireData.getValue(RequireField.REPLACEPLAN.getName()));
                        row.put("replacepriority", requireData.getValue(RequireField.REPLACEPRIORITY.getName()));
                        row.put("ismianreplace", requireData.getValue(RequireField.ISREPLACEPLANMM.getName()));
                        row.put("isreplace", requireData.getValue(RequireField.ISREPLACE.getName()));
                    }
                    return true;
                });
            });
            // 分批持久化明细
            if (details.size() > CPSUtil.getDetailSaveBatch(ctx)) {
                // Flushes details under the header whenever the list outgrows the configured
                // batch, adding the written count to dataAmount.
                dataAmount += CPSUtil.batchExecuteSql(details, calcDetails.getLong(""),
                    "mrp_cps_detail.entryentity", true);
            }
        }

        // 补充各层级的映射
        Set<String> isAddSet = new HashSet<>(); // 用于去重
        // isAddSet is shared across all paths, so a level row already emitted for one path is not
        // repeated for another.
        for (String usagePath : usagePaths) {
            addLevelMapping(usagePath, details, isAddSet);
            if (details.size() > CPSUtil.getDetailSaveBatch(ctx)) {
                dataAmount += CPSUtil.batchExecuteSql(details, calcDetails.getLong(""),
                    "mrp_cps_detail.entryentity", true);
            }
        }
        // Final flush for whatever the batched writes left behind.
        if (!details.isEmpty()) {
            dataAmount += CPSUtil.batchExecuteSql(details, calcDetails.getLong(""),
                "mrp_cps_detail.entryentity", true);
        }

        // Nets new reservations against the quantities of existing records loaded in
        // releaseReserve, keyed by the same four ids. Example: new 10 against existing 4 becomes
        // 6; new 3 against existing 4 is dropped; an entry with no existing record stays
        // unchanged.
        if (!reserveList.isEmpty()) {
            // 更新预占数量
            Iterator<Map<String, Object>> it = reserveList.iterator();
            while (it.hasNext()) {
                Map<String, Object> map = it.next();
                String key = String.format("", map.get("bill_id"), map.get("billentry_id"),
                    map.get(""), map.get("bal_entryid"));
                BigDecimal reserveQty = reserveMap.get(key);
                if (reserveQty == null) {
                    continue;
                }
                BigDecimal qty = (BigDecimal)map.get("qty");
                // 如果预占数量大于计算预占,需要update预占信息
                if (qty.compareTo(reserveQty) > 0) {
                    map.put("qty", qty.subtract(reserveQty));
                    map.put("base_qty", qty.subtract(reserveQty));
                    map.put("", qty.subtract(reserveQty));
                } else {
                    it.remove();
                }
            }

            // 插入新预占的数据并更新存在预占记录的预占信息
            if (!reserveList.isEmpty()) {
                // Writes in slices of the configured batch. Example: 25 entries with batch 10 give
                // [0,10), [10,20) and then [20,25); exactly 20 entries give [0,10) in the loop and
                // [10,20) after it.
                int batch = ((Integer)ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH)).intValue();
                int idx = 0;
                int listSize = reserveList.size();
                while ((idx + batch) < listSize) {
                    List<Map<String, Object>> subList = reserveList.subList(idx, idx += batch);

                    ReserveUtil.createReserveRecord(ctx, subList, new HashSet<>());
                }
                if (listSize > idx) {
                    List<Map<String, Object>> subList = reserveList.subList(idx, listSize);
                    ReserveUtil.createReserveRecord(ctx, subList, new HashSet<>());
                }
            }
        }

    }

    /**
     * 计算独立订单
     * 
     * @param rows
     *            独立订单在需求表中对应的索引
     * @return 消耗的总基础数量
     */
    private BigDecimal calcIndependentRequire(int level, Map<Integer, CPSSupplyStatNode> levelUsedSupplys,
        List<Map<String, Object>> details, List<Integer> rows, StringBuilder keyBuffer) {
        // grade sums, for each handled row, the satisfied share (initial minus remaining, over
        // initial), computed by MRPUtil.divide with the row's base unit. Example: 10 required with
        // 4 left adds 0.6.
        BigDecimal grade = BigDecimal.ZERO;

        // 缓存N(|A|)次遍历查询开销
        Map<String, CPSRequireStatNode> statsCache4MFT = new HashMap<String, CPSRequireStatNode>();
        // The stat caches live for this call only and are shared by the stat nodes of every row.
        Map<String, CPSRequireStatNode> statsCache4BOM = new HashMap<String, CPSRequireStatNode>();

        /** 关键件计算节点 */
        CPSRequireStatNode cpsNode = new CPSRequireStatNode("", -1, null, -1, -1, 0, 1);
        // cpsNode is a rootless node used only for key-part evaluation. dateUtil also finds BOMs
        // and computes dates for the expansion.
        MRPMDependentReqNewStep dateUtil = new CPSDependentReqStep(ctx);
        cpsNode.setDateUtil(dateUtil);

        // When isLet is true, leftover demand gets neither the new-supply search nor the shortage
        // calculation.
        boolean isLet = ((KDCloudCPSEnv)ctx).isLet();

        for (int i = 0; i < rows.size(); i++) {
            Integer reqRowIdx = rows.get(i);
            ctx.testEnvStatus();
            RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);
            // 需求日期为空或早于计划日期时取计划日期
            if (reqData.getValue(RequireField.DATE.getName()) == null
                || ctx.getPlanDate().getTime() > reqData.getLong(RequireField.DATE.getName())) {
                // Null dates, and dates before the plan date, are moved to the plan date. Example:
                // plan date 1000 and row date 800 give 1000.
                reqData.update(RequireField.DATE.getName(), ctx.getPlanDate().getTime());
            }

            if (isCalculatableData(reqData)) {
                BigDecimal netDemand =
                    MRPUtil.convert(reqData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                // Rows with zero or negative quantity still get an independent report row, with
                // quantity zero, in the else branch.
                boolean noNetDemand = netDemand.compareTo(BigDecimal.ZERO) <= 0;
                if (!noNetDemand) {

                    /* 保留初始需求数量 */
                    BigDecimal requireQty = netDemand;

                    /* 是否开启了关键件，关键件独立需求 */
                    if (((KDCloudCPSEnv)ctx).isKeyPart()) {
                        // 非外购件才展开BOM查找关键件
                        if (MaterialAttribute.PURCHASEDPART.getValue() != MRPUtil.convert(
                            reqData.get(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())) {
                            // Purchased parts are never expanded. A negative index means no BOM
                            // was found, and nothing is expanded.
                            int bomIdx = dateUtil.findBOM(reqData, netDemand);
                            if (bomIdx >= 0) {
                                BOMStructDataTable bomTbl = ctx.bomDatas();
                                reqData.update(RequireField.__BOM_IDX__.getName(), bomIdx);
                                String bomFID =
                                    String.valueOf(bomTbl.getValue(BOMField.BOMID.getName(), bomIdx));
                                List<Integer> bomIdxs =
                                    DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
                                List<RequireRowData> bomEntrys =
                                    new ArrayList<RequireRowData>(6);
                                if (!bomIdxs.isEmpty()) {
                                    Map<String, ReplaceStruct> repStructs = new HashMap<String, ReplaceStruct>(16);
                                    // Dates are calculated on the parent row before its child
                                    // structures are created.
                                    dateUtil.calcDate(reqData, netDemand);
                                    HashMap<Integer, Integer> parentBalancePeriod =
                                        new HashMap<Integer, Integer>(16);
                                    HashMap<Integer, BigDecimal> parentQuota = new HashMap<Integer, BigDecimal>(16);
                                    HashMap<Integer, BigDecimal> rQtyMap = new HashMap<Integer, BigDecimal>(16);
                                    // Each BOM child becomes a requirement structure in bomEntrys.
                                    // The maps passed in are shared across the siblings of this
                                    // one parent.
                                    for (int j = 0; j < bomIdxs.size(); j++) {
                                        CPSRequireStatNode.createChildrenStruct(dateUtil, bomEntrys, ctx, reqData,
                                            rQtyMap, parentQuota, parentBalancePeriod, repStructs, bomIdxs,
                                            bomIdxs.get(j), bomFID, j, false, existKeyPartMap);
                                    }

                                    // targetKeyPart evaluates the key parts of the expanded
                                    // children for the full net demand. __EXIST_KEYPART__ on the
                                    // row then decides the branch below.
                                    cpsNode.initialize(statsCache4MFT, statsCache4BOM, new HashMap<>(),
                                        levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);
                                    cpsNode.targetKeyPart((KDCloudCPSEnv)ctx, netDemand, bomEntrys, reqData);
                                }
                            }
                        }
                        // 装配独立需求
                        if (!MRPUtil.convert(reqData.getValue(RequireField.__EXIST_KEYPART__.getName()),
                            Boolean.FALSE)) {
                            // Without a key part, the whole demand is met by a virtual supply.
                            // This is a row with every column null except the copied identifiers,
                            // flagged virtual, with QTY equal to the demand.
                            int size = supplyTbl.getColIdx().size();
                            Object[] data = new Object[size];
                            data[supplyTbl.getColIdx().get(CommonField.__MODEL_NUMBER__.name())] =
                                reqData.getValue(CommonField.__MODEL_NUMBER__.name());
                            data[supplyTbl.getColIdx().get(SupplyField.SUPPLYORGUNIT.getName())] =
                                reqData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.DATE.getName())] =
                                reqData.getValue(RequireField.DATE.getName());
                            // 虚拟数据
                            data[supplyTbl.getColIdx().get(SupplyField.BILLNUMBER.getName())] = "";
                            data[supplyTbl.getColIdx().get(SupplyField.BILLID.getName())] =
                                reqData.getValue(RequireField.BILLID.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.BILLENTRYID.getName())] =
                                reqData.getValue(RequireField.BILLENTRYID.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.MATERIAL.getName())] =
                                reqData.getValue(RequireField.MATERIAL.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.MATERIALATTR.getName())] =
                                reqData.getValue(RequireField.MATERIALATTR.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.BILL_ENTITY.getName())] =
                                reqData.getValue(RequireField.BILL_ENTITY.getName());
                            // 单据分录序号
                            data[supplyTbl.getColIdx().get(SupplyField.BILLENTRYSEQ.getName())] =
                                reqData.getValue(RequireField.BILLENTRYSEQ.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.TRACKNUMBER.getName())] =
                                reqData.getValue(RequireField.TRACKNUMBER.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.CONFIGUREDCODE.getName())] =
                                reqData.getValue(RequireField.CONFIGUREDCODE.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.MATERIALFLEXPROPS.getName())] =
                                reqData.getValue(RequireField.MATERIALFLEXPROPS.getName());
                            data[supplyTbl.getColIdx().get(SupplyField.__VIRTUAL_SUPPLY__.getName())] = true;
                            data[supplyTbl.getColIdx().get(SupplyField.QTY.getName())] = netDemand;
                            // Overwrites the model number copied from the requirement a few lines
                            // above.
                            data[supplyTbl.getColIdx().get(CommonField.__MODEL_NUMBER__.name())] =
                                ResManager.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode",
                                    new Object[0]);
                            // The row index passed here is only provisional. fillNoIndex appends
                            // the row and returns its real index.
                            RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(), data,
                                supplyTbl.size() - 1, ResType.SUPPLY);
                            int virtualSupplyIdx = supplyTbl.fillNoIndex(supply);
                            // Registering the node lets createRSMappings emit a detail row for
                            // this virtual supply.
                            CPSSupplyStatNode node = new CPSSupplyStatNode(virtualSupplyIdx);
                            allUsedSupplys.put(virtualSupplyIdx, node);

                            node.setMaxQty(netDemand);
                            // 构建路径，消耗一次
                            String auxpty = MRPUtil.convert(
                                reqData.getValue(RequireField.MATERIALFLEXPROPS.getName()), "0");
                            String configCode = MRPUtil.convert(
                                reqData.getValue(RequireField.CONFIGUREDCODE.getName()), "0");
                            String trackNumber = MRPUtil.convert(
                                reqData.getValue(RequireField.TRACKNUMBER.getName()), "0");
                            // The path has seven segments: quantity, material, aux property,
                            // config code, track number, supply index and row index.
                            // addLevelMapping and addMapping read groups of this shape.
                            String path = netDemand + ""
                                + String.valueOf(reqData.getValue(RequireField.MATERIAL.getName())) + "" + auxpty
                                + "" + configCode + "" + trackNumber + "" + virtualSupplyIdx + "" + reqRowIdx;
                            // Consumes the whole demand in one step. The row's QTY and merged
                            // quantity are then zeroed, and supply matching is skipped.
                            node.setConsumeQty4BOM(reqRowIdx, 0, netDemand, path, reqData);
                            node.finish();

                            reqData.update(RequireField.QTY.getName(), BigDecimal.ZERO);
                            reqData.update(RequireField.__MERGE_REQQTY_.getName(), BigDecimal.ZERO);
                            // 累加增益，迭代一轮，下一轮重新计算
                            Object unit = reqData.getValue(RequireField.BASEUNIT.getName());
                            grade = grade.add(
                                MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));
                            // 剩余待处理的数量
                            lr.updateSubStepLog(2, "entrydetailmsg",
                                String.format(
                                    ResManager.loadKDString("", "CalcNetDemand_7",
                                        "mmc-mrp-mservice-controlnode", new Object[0]),
                                    i + 1, rows.size() - (i + 1)));
                            lr.saveStepLog(false);
                            continue;
                        }
                    }

                    // Candidate supplies for the row; isUseEnableOrder then checks which of them
                    // may be used.
                    List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, reqData, ctx);

                    // 检查哪些供给可以使用
                    MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, reqData);

                    Object requiretype = reqData.getValue(RequireField.ENTRYREQUIRETYPE.getName());
                    // Fast search mode skips the priority and comparator sorts. The
                    // reservation-based sort runs in both modes, after any priority sort.
                    Boolean isFastEnable = (Boolean)ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
                    if (!isFastEnable) {
                        supplys = supplyTbl.sortByPriority(reqData.getString(RequireField.SUPPLYORGUNIT.getName()),
                            supplys, requiretype == null ? null : String.valueOf(requiretype));
                        supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
                    }
                    supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys, reqData);

                    // ---------齐套开始
                    for (Integer supplyRowIdx : supplys) {

                        // Virtual supplies, such as those added for picked quantities or for rows
                        // without key parts, are never matched here.
                        Boolean isVirtual = MRPUtil.convert(
                            supplyTbl.getValue(SupplyField.__VIRTUAL_SUPPLY__.getName(), supplyRowIdx),
                            Boolean.FALSE);
                        // 跳过虚拟供给
                        if (isVirtual) {
                            continue;
                        }

                        ctx.testEnvStatus();
                        // One stat node per requirement and candidate supply, with the requirement
                        // as its own top row at the given level.
                        CPSRequireStatNode stats = new CPSRequireStatNode(reqRowIdx.toString(), reqRowIdx, reqData,
                            reqRowIdx, supplyRowIdx, 0, level);

                        stats.initialize(statsCache4MFT, statsCache4BOM, new HashMap<>(),
                            levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);

                        // For in-process supplies with yield enabled, the demand is converted
                        // before the search and the remainder is converted back after it. Both
                        // conversions happen only when CPSUtil.isPomOrder accepts the pair.
                        boolean isOnWork = MRPUtil.convert(
                            supplyTbl.getValue(SupplyField.ISONWORK.getName(), supplyRowIdx), Boolean.FALSE);

                        // 在制供给按良率换算需求数量
                        if (isOnWork && ctx.isYield()) {
                            BigDecimal yield = MRPUtil.convert(
                                supplyTbl.getValue(SupplyField.YIELD.getName(), supplyRowIdx), BigDecimal.ONE);
                            if (CPSUtil.isPomOrder(reqData, supplyTbl.fetchRow(supplyRowIdx))) {
                                netDemand = MRPUtil.calcYield(yield,
                                    supplyTbl.getValue(SupplyField.BASEUNIT.getName(), supplyRowIdx),
                                    netDemand, ctx, false);
                            }
                        }
                        // Largest quantity this supply can complete for the current remaining
                        // demand.
                        BigDecimal targetQty = searchMaxCompleteQty(stats, netDemand, keyBuffer, supplyRowIdx);

                        // Full cover ends the supply loop with the row zeroed. Example: remaining
                        // 10 and target 10 stop here; target 6 leaves 4 for the next supply.
                        if (netDemand.subtract(targetQty).compareTo(BigDecimal.ZERO) <= 0) {
                            netDemand = netDemand.subtract(targetQty);
                            reqData.update(RequireField.QTY.getName(), BigDecimal.ZERO);
                            reqData.update(RequireField.__MERGE_REQQTY_.getName(), BigDecimal.ZERO);
                            break;
                        }

                        netDemand = netDemand.subtract(targetQty);
                        // 在制供给按良率换算回需求数量
                        if (isOnWork && ctx.isYield()) {
                            BigDecimal yield = MRPUtil.convert(
                                supplyTbl.getValue(SupplyField.YIELD.getName(), supplyRowIdx), BigDecimal.ONE);
                            if (CPSUtil.isPomOrder(reqData, supplyTbl.fetchRow(supplyRowIdx))) {
                                netDemand = MRPUtil.calcYield(yield,
                                    supplyTbl.getValue(SupplyField.BASEUNIT.getName(), supplyRowIdx),
                                    netDemand, ctx, true);
                            }
                        }

                    }
                    // Whatever remains after all candidates is written back as QTY and merged
                    // quantity.
                    reqData.update(RequireField.QTY.getName(), netDemand);
                    reqData.update(RequireField.__MERGE_REQQTY_.getName(), netDemand);
                    // ------齐套结束

                    if (!isLet) {// 不允许让步时做缺料计算
                        // Leftover demand is searched against no specific supply, index -1. The
                        // completable part becomes an independent planned-supply row, and the rest
                        // is analysed as a shortage.
                        if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
                            // 全新单
                            CPSRequireStatNode stats = new CPSRequireStatNode(reqRowIdx.toString(), reqRowIdx,
                                reqData, reqRowIdx, -1, 0, level);
                            stats.initialize(statsCache4MFT, statsCache4BOM, new HashMap<>(),
                                levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);

                            if(ctx.isYield()){
                            	BigDecimal yield = MRPUtil.toBigDecimal(reqData.getValue(RequireField.YIELD.getName()));
                            	if (CPSUtil.isPomOrder(reqData, null)) {
                                    netDemand = MRPUtil.calcYield(yield,
                                        reqData.getValue(RequireField.BASEUNIT.getName()), netDemand, ctx, false);
                                }
                            }
                            BigDecimal targetQty = searchMaxCompleteQty(stats, netDemand, keyBuffer, -1);
                            // Negative results are clamped to zero before subtracting, so the
                            // remainder never grows.
                            if (targetQty.compareTo(BigDecimal.ZERO) < 0) {
                                targetQty = BigDecimal.ZERO;
                            }
                            netDemand = netDemand.subtract(targetQty);
                            // 如有需求，生成一条独立需求供给添加至报表中
                            if (targetQty.compareTo(BigDecimal.ZERO) > 0) {
                                addIndependentReqSupply(reqData, targetQty, details);
                            }
                            if(ctx.isYield()){
                            	BigDecimal yield = MRPUtil.toBigDecimal(reqData.getValue(RequireField.YIELD.getName()));
                                if (CPSUtil.isPomOrder(reqData, null)) {
                                    netDemand = MRPUtil.calcYield(yield,
                                        reqData.getValue(RequireField.BASEUNIT.getName()), netDemand, ctx, true);
                                }
                            }
                            reqData.update(RequireField.QTY.getName(), netDemand);
                            reqData.update(RequireField.__MERGE_REQQTY_.getName(), netDemand);
                            if (!isLet) { // 不允许让步时做缺料计算
                                calcRequireShortage(keyBuffer, reqRowIdx);
                            }
                        }
                    }

                    // 累加增益，迭代一轮，下一轮重新计算
                    Object unit = reqData.getValue(RequireField.BASEUNIT.getName());
                    grade = grade.add(MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));
                    // 剩余待处理的数量
                    lr.updateSubStepLog(2, "entrydetailmsg",
                        String.format(
                            ResManager.loadKDString("", "CalcNetDemand_7",
                                "mmc-mrp-mservice-controlnode", new Object[0]),
                            i + 1, rows.size() - (i + 1)));
                    lr.saveStepLog(false);
                } else {
                    // 添加一条独立需求供给
                    addIndependentReqSupply(reqData, BigDecimal.ZERO, details);
                }
            }
        }

        return grade;
    }

    /**
     * Pass 2 matches each flagged row only against the supply row linked to it. With key parts
     * enabled and none found, the demand is consumed wholesale on that supply. Otherwise one
     * complete-set search runs against it, and any leftover goes to shortage unless isLet is true.
     */
    private BigDecimal calcVirtualRequire(int level, Map<Integer, CPSSupplyStatNode> levelUsedSupplys,
        List<Map<String, Object>> details, List<Integer> rows, StringBuilder keyBuffer) {
        BigDecimal grade = BigDecimal.ZERO;

        // 缓存N(|A|)次遍历查询开销
        Map<String, CPSRequireStatNode> statsCache4MFT = new HashMap<String, CPSRequireStatNode>();
        Map<String, CPSRequireStatNode> statsCache4BOM = new HashMap<String, CPSRequireStatNode>();
        boolean isLet = ((KDCloudCPSEnv)ctx).isLet();

        CPSRequireStatNode cpsNode = new CPSRequireStatNode("", -1, null, -1, -1, 0, 1);
        MRPMDependentReqNewStep dateUtil = new CPSDependentReqStep(ctx);
        cpsNode.setDateUtil(dateUtil);

        for (int i = 0; i < rows.size(); i++) {
            Integer reqRowIdx = rows.get(i);
            ctx.testEnvStatus();
            RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);
            // 需求日期为空或早于计划日期时取计划日期
            if (reqData.getValue(RequireField.DATE.getName()) == null
                || ctx.getPlanDate().getTime() > reqData.getLong(RequireField.DATE.getName())) {
                reqData.update(RequireField.DATE.getName(), ctx.getPlanDate().getTime());
            }

            BigDecimal netDemand =
                MRPUtil.convert(reqData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
            if (isCalculatableData(reqData)) {
                netDemand = MRPUtil.convert(reqData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                boolean noNetDemand = netDemand.compareTo(BigDecimal.ZERO) <= 0;
                if (!noNetDemand) {
                    /* 保留初始需求数量 */
                    BigDecimal requireQty = netDemand;
                    // 查找需求对应的供给行
                    Integer supplyIdx = MRPUtil.findSupOrReqIndex(ctx, true, reqData.getRowIdx());

                    List<RequireRowData> tmpBomChildren = new ArrayList<RequireRowData>();
                    // 是否开启了关键件
                    if (((KDCloudCPSEnv)ctx).isKeyPart() && !MRPUtil.convert(
                        reqData.getValue(RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {
                        // 查询子件需求
                        Long billEntryId = MRPUtil.convert(
                            supplyTbl.getValue(SupplyField.BILLENTRYID.getName(), supplyIdx), Long.valueOf(0L));
                        // Child requirement rows are those whose SUPPLYBILLID equals the supply's
                        // BILLENTRYID. With none, children are expanded from the BOM as in pass 1.
                        List<Integer> subRows = requireTbl
                            .getCol(RequireField.SUPPLYBILLID.getName()).get(billEntryId);

                        // 子件为空时从BOM展开子件
                        if (subRows.isEmpty()) {
                            if (MaterialAttribute.PURCHASEDPART.getValue() != MRPUtil.convert(
                                reqData.get(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())) {
                                int bomIdx = dateUtil.findBOM(reqData, netDemand);
                                if (bomIdx >= 0) {
                                    BOMStructDataTable bomTbl = ctx.bomDatas();
                                    reqData.update(RequireField.__BOM_IDX__.getName(), bomIdx);
                                    String bomFID =
                                        String.valueOf(bomTbl.getValue(BOMField.BOMID.getName(), bomIdx));
                                    List<Integer> bomIdxs =
                                        DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
                                    if (!bomIdxs.isEmpty()) {
                                        Map<String, ReplaceStruct> repStructs =
                                            new HashMap<String, ReplaceStruct>(16);
                                        dateUtil.calcDate(reqData, netDemand);

                                        HashMap<Integer, Integer> parentBalancePeriod =
                                            new HashMap<Integer, Integer>(16);
                                        HashMap<Integer, BigDecimal> parentQuota =
                                            new HashMap<Integer, BigDecimal>(16);
                                        HashMap<Integer, BigDecimal> rQtyMap = new HashMap<Integer, BigDecimal>(16);

                                        for (int j = 0; j < bomIdxs.size(); j++) {
                                            CPSRequireStatNode.createChildrenStruct(dateUtil, tmpBomChildren, ctx,
                                                reqData, rQtyMap, parentQuota, parentBalancePeriod, repStructs,
                                                bomIdxs, bomIdxs.get(j), bomFID, j, false, existKeyPartMap);
                                        }
                                    }

                                }
                            }
                        } else {
                            // 有子层信息，直接取子层需求行
                            tmpBomChildren.addAll(requireTbl.fetchRow(subRows));
                        }

                        // 关键件计算
                        {
                            // Key parts are evaluated against the initial quantity and the
                            // collected children.
                            cpsNode.initialize(statsCache4MFT, statsCache4BOM,
                                new HashMap<>(), levelUsedSupplys, bomCache,
                                bomChildrenCache, keyBuffer, existKeyPartMap);
                            cpsNode.targetKeyPart((KDCloudCPSEnv)ctx, requireQty, tmpBomChildren, reqData);
                        }

                        if (!MRPUtil.convert(reqData.getValue(RequireField.__EXIST_KEYPART__.getName()),
                            Boolean.FALSE)) {
                            // Reuses the supply's node if pass 1 or an earlier row created one,
                            // and keeps that node's maximum. Otherwise a new node is capped at
                            // this demand.
                            CPSSupplyStatNode node = allUsedSupplys.get(supplyIdx);
                            if (node == null) {
                                node = new CPSSupplyStatNode(supplyIdx);
                                node.setMaxQty(netDemand);
                                allUsedSupplys.put(supplyIdx, node);
                            }
                            // 构建路径，消耗一次
                            String auxpty = MRPUtil.convert(
                                reqData.getValue(RequireField.MATERIALFLEXPROPS.getName()), "0");
                            String configCode = MRPUtil.convert(
                                reqData.getValue(RequireField.CONFIGUREDCODE.getName()), "0");
                            String trackNumber = MRPUtil.convert(
                                reqData.getValue(RequireField.TRACKNUMBER.getName()), "0");
                            // Same seven-segment path as pass 1, but with the real supply index.
                            String path = netDemand + ""
                                + String.valueOf(reqData.getValue(RequireField.MATERIAL.getName())) + "" + auxpty
                                + "" + configCode + "" + trackNumber + "" + supplyIdx + "" + reqRowIdx;
                            node.setConsumeQty4BOM(reqRowIdx, 0, netDemand, path, reqData);
                            node.finish();
                            // 齐套后将需求重置为0
                            reqData.update(RequireField.QTY.getName(), BigDecimal.ZERO);
                            reqData.update(RequireField.__MERGE_REQQTY_.getName(), BigDecimal.ZERO);
                            // 累加增益，迭代一轮，下一轮重新计算
                            Object unit = reqData.getValue(RequireField.BASEUNIT.getName());
                            grade = grade.add(
                                MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));
                            // 剩余待处理的数量
                            lr.updateSubStepLog(2, "entrydetailmsg",
                                String.format(
                                    ResManager.loadKDString("", "CalcNetDemand_7",
                                        "mmc-mrp-mservice-controlnode", new Object[0]),
                                    i + 1, rows.size() - (i + 1)));
                            lr.saveStepLog(false);
                            continue;
                        }
                    }

                        // 按对应供给齐套
                        {
                            // Single search against the linked supply; no other candidates are
                            // tried.
                            ctx.testEnvStatus();
                            CPSRequireStatNode stats = new CPSRequireStatNode(reqRowIdx.toString(), reqRowIdx, reqData,
                                reqRowIdx, supplyIdx, 0, level);
                            stats.initialize(statsCache4MFT, statsCache4BOM, new HashMap<>(),
                                levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);
                            // 按良率换算需求数量

                            if(ctx.isYield()){
                            	// Yield conversion here depends only on yield being enabled and on
                            	// isPomOrder. Unlike pass 1, it does not require the supply to be
                            	// in-process.
                            	BigDecimal yield = MRPUtil.convert(supplyTbl
                        				.getValue(SupplyField.YIELD.getName(), supplyIdx), BigDecimal.ONE);
                            	if (CPSUtil.isPomOrder(reqData, supplyTbl.fetchRow(supplyIdx))) {
                            		netDemand = MRPUtil.calcYield(yield,
                            				supplyTbl.getValue(SupplyField.BASEUNIT.getName(), supplyIdx),
                            				netDemand, ctx, false);
                            	}
                            }
                            BigDecimal targetQty = searchMaxCompleteQty(stats, netDemand, keyBuffer, supplyIdx);
                            netDemand = netDemand.subtract(targetQty);

                            if(ctx.isYield()){
                            	BigDecimal yield = MRPUtil.convert(supplyTbl
                        				.getValue(SupplyField.YIELD.getName(), supplyIdx), BigDecimal.ONE);
                            	if (CPSUtil.isPomOrder(reqData, supplyTbl.fetchRow(supplyIdx))) {
                            		netDemand = MRPUtil.calcYield(yield,
                            				supplyTbl.getValue(SupplyField.BASEUNIT.getName(), supplyIdx),
                            				netDemand, ctx, true);
                            	}
                            }

                            // A covered row is zeroed without adding to grade or logging progress.
                            // A partly covered row adds its share and goes to shortage unless
                            // isLet is true.
                            if (netDemand.compareTo(BigDecimal.ZERO) <= 0) {
                                reqData.update(RequireField.QTY.getName(), BigDecimal.ZERO);
                                reqData.update(RequireField.__MERGE_REQQTY_.getName(), BigDecimal.ZERO);
                            } else {

                                // 累加增益，迭代一轮，下一轮重新计算
                                Object unit = reqData.getValue(RequireField.BASEUNIT.getName());
                                grade = grade.add(MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));
                                reqData.update(RequireField.QTY.getName(), netDemand);
                                reqData.update(RequireField.__MERGE_REQQTY_.getName(), netDemand);
                                
                                if (!isLet) { // 不允许让步时做缺料计算
                                    calcRequireShortage(keyBuffer, reqRowIdx);
                                }
                                lr.updateSubStepLog(3, "entrydetailmsg",
                                    String.format(
                                        ResManager.loadKDString("", "CalcNetDemand_7",
                                            "mmc-mrp-mservice-controlnode", new Object[0]),
                                        i + 1, rows.size() - (i + 1)));
                                lr.saveStepLog(false);
                            }
                        }
                }
            }
        }

        return grade;
    }

    /**
     * Delegates to CalcShortage with the shared reservation list, key-part map and supply nodes.
     * The shortage header is created lazily on first use.
     */
    private void calcRequireShortage(StringBuilder keyBuffer, Integer reqRowIdx) {
        // 公共缺料相关勾稽
        List<Map<String, Object>> shortList = new ArrayList<>();
        DynamicObject shortageBill = getShortageObj();
        CalcShortage.calcRequireShortage((KDCloudCPSEnv)ctx, shortList, reqRowIdx, shortageBill, existKeyPartMap,
            reserveList, allUsedSupplys);
        shortageDetails.addAll(shortList);
        // 分批次持久化shortageDetails数据
        if (shortageDetails.size() > CPSUtil.getDetailSaveBatch(ctx)) {
            // Flushes once the pending rows outgrow the configured batch; innerExecute flushes the
            // remainder.
            shortageCount += CPSUtil.batchExecuteSql(shortageDetails, shortageBill.getLong(""),
                "mrp_cps_shortage.entryentity", false);
        }
    }

    // 计算关联需求
    private BigDecimal calcRelatedRequire(int level, Map<Integer, CPSSupplyStatNode> levelUsedSupplys,
        List<Map<String, Object>> details, List<Integer> rows, StringBuilder keyBuffer) {
        // Pass 3 does neither date clamping nor key-part handling. Each remaining row is searched
        // against new supply only.
        BigDecimal grade = BigDecimal.ZERO;

        // 缓存N(|A|)次遍历查询开销
        Map<String, CPSRequireStatNode> statsCache4MFT = new HashMap<String, CPSRequireStatNode>();
        Map<String, CPSRequireStatNode> statsCache4BOM = new HashMap<String, CPSRequireStatNode>();
        boolean isLet = ((KDCloudCPSEnv)ctx).isLet();

        for (int i = 0; i < rows.size(); i++) {
            Integer reqRowIdx = rows.get(i);
            ctx.testEnvStatus();
            RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);

            if (isCalculatableData(reqData)) {
                BigDecimal netDemand =
                    MRPUtil.convert(reqData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                boolean noNetDemand = netDemand.compareTo(BigDecimal.ZERO) <= 0;
                if (!noNetDemand) {

                    BigDecimal requireQty = netDemand;
                    {
                        
                        // Supply index -1 means no existing supply. The search measures how much
                        // of the leftover could be completed by new supply.
                        CPSRequireStatNode stats = new CPSRequireStatNode(reqRowIdx.toString(), reqRowIdx, reqData,
                            reqRowIdx, -1, 0, level);
                        stats.initialize(statsCache4MFT, statsCache4BOM, new HashMap<>(),
                            levelUsedSupplys, bomCache, bomChildrenCache, keyBuffer, existKeyPartMap);

                        // Yield conversion uses the requirement's own YIELD column, since there is
                        // no supply row.
                        if(ctx.isYield()){
                        	BigDecimal yield = MRPUtil.toBigDecimal(reqData.getValue(RequireField.YIELD.getName()));
                        	if (CPSUtil.isPomOrder(reqData, null)) {
                                netDemand = MRPUtil.calcYield(yield,
                                    reqData.getValue(RequireField.BASEUNIT.getName()), netDemand, ctx, false);
                            }
                        }    
                        BigDecimal targetQty = searchMaxCompleteQty(stats, netDemand, keyBuffer, -1);
                        if (targetQty.compareTo(BigDecimal.ZERO) < 0) {
                            targetQty = BigDecimal.ZERO;
                        }
                        netDemand = netDemand.subtract(targetQty);
                        // 如有需求，生成一条独立需求供给添加至报表中
                        if (targetQty.compareTo(BigDecimal.ZERO) > 0) {
                            // Only a positive completable quantity produces a planned-supply row.
                            addIndependentReqSupply(reqData, targetQty, details);
                        }
                        if(ctx.isYield()){
                        	BigDecimal yield = MRPUtil.toBigDecimal(reqData.getValue(RequireField.YIELD.getName()));
                        	if (CPSUtil.isPomOrder(reqData, null)) {
                        		netDemand = MRPUtil.calcYield(yield,
                        				reqData.getValue(RequireField.BASEUNIT.getName()), netDemand, ctx, true);
                        	}
                        }
                        // 累加增益，迭代一轮，下一轮重新计算
                        Object unit = reqData.getValue(RequireField.BASEUNIT.getName());
                        grade = grade.add(MRPUtil.divide(ctx, unit, requireQty.subtract(netDemand), requireQty));
                        reqData.update(RequireField.QTY.getName(), netDemand);
                        reqData.update(RequireField.__MERGE_REQQTY_.getName(), netDemand);
                        if (!isLet) { // 不允许让步时做缺料计算
                            calcRequireShortage(keyBuffer, reqRowIdx);
                        }
                        // 剩余待处理的数量
                        lr.updateSubStepLog(4, "entrydetailmsg",
                            String.format(
                                ResManager.loadKDString("", "CalcNetDemand_7",
                                    "mmc-mrp-mservice-controlnode", new Object[0]),
                                i + 1, rows.size() - (i + 1)));
                        lr.saveStepLog(false);
                    }
                }
            }
        }

        return grade;
    }

    /**
     * 添加对应独立需求
     * 
     * @param reqData
     *            需求行数据
     * @param targetQty
     *            供给数量
     * @param details
     *            存放最终数据集合
     * @return 供给对象
     */
    private Map<String, Object> addIndependentReqSupply(RequireRowData reqData, BigDecimal targetQty,
        List<Map<String, Object>> details) {
        // Builds a report row whose demand side is the requirement at level 0 and whose supply
        // side is a planned order for targetQty, dated at the plan date.
        HashMap<String, Object> row = new HashMap<String, Object>();
        MRPDataBalanceResolver.putRequire(ctx, row, reqData, false, 0);

        row.put("demandqty", targetQty);
        row.put("supplyqty", targetQty);
        row.put("topmaterial", reqData.getValue(RequireField.MATERIAL.getName()));
        row.put("origindemanddate", reqData.getValue(RequireField.CPSDATE.getName()));
        int mAttr = MRPUtil.convert(reqData.getValue(RequireField.MATERIALATTR.getName()),
            MaterialAttribute.OTHER.getValue());
        // The supply bill type comes from the material attribute. A null result falls back to the
        // localized default.
        String bt = ctx.getRelatedSupplyBillType(mAttr);
        row.put("supplybilltype",
            bt == null
                ? ResManager.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode",
                    new Object[0])
                : bt);

        row.put("supmaterial", reqData.getValue(RequireField.MATERIAL.getName()));

        row.put("supplybillf7", "mrp_planorder");
        row.put("supmaterialattr", reqData.getValue(RequireField.MATERIALATTR.getName()));
        row.put("supconfigcode", reqData.getValue(RequireField.CONFIGUREDCODE.getName()));
        row.put("suptracknumber", reqData.getValue(RequireField.TRACKNUMBER.getName()));
        // Supply plan scope mirrors the demand plan scope that putRequire wrote.
        row.put("supplyplanscope", row.get("demandplanscope"));

        // 关键件，存在关键件
        row.put("existkeypart", reqData.getValue(RequireField.__EXIST_KEYPART__.getName()));
        // 请求行的替代计划，赋值给虚拟供给
        row.put("replaceplan", reqData.getValue(RequireField.REPLACEPLAN.getName()));
        row.put("replacepriority", reqData.getValue(RequireField.REPLACEPRIORITY.getName()));
        // 是否主替代
        row.put("ismianreplace", reqData.getValue(RequireField.ISREPLACEPLANMM.getName()));
        row.put("isreplace", reqData.getValue(RequireField.ISREPLACE.getName()));
        row.put("corebillno", reqData.getValue(RequireField.COREBILLNO.getName()));
        row.put("corebillentryseq", reqData.getValue(RequireField.COREBILLENTRYSEQ.getName()));
        row.put("corebillid", reqData.getValue(RequireField.COREBILLID.getName()));
        row.put("corebillentryid", reqData.getValue(RequireField.COREBILLENTRYID.getName()));

        // Edit reason PLAN and plan-date dates mark the row as new planned supply rather than an
        // existing bill.
        row.put("editreason", "PLAN");
        row.put("supplydate", ctx.getPlanDate().getTime());
        row.put("editdate", ctx.getPlanDate().getTime());
        setFullSetStatus("", row);
        if ("".equals(row.get("fullsetstatus"))) {
            row.put("ishandle", Boolean.TRUE);
        }
        details.add(row);
        return row;
    }

    /** 按照使用路径添加各层级的映射对象 */
    private void addLevelMapping(String usagePath, List<Map<String, Object>> details, Set<String> isAddSet) {
        // parts[0] is the requirement row index and the rest are seven-segment groups, so
        // parts.length / 7 gives the group count.
        String[] parts = usagePath.split("");
        Integer reqRowIdx = Integer.parseInt(parts[0]);
        Integer llc = parts.length / 7;
        RequireRowData rData = requireTbl.fetchRow(reqRowIdx);


        // Walks groups from the last one down to the second, one row per group. i is a group's
        // final segment, i-6 to i-2 are its quantity, material, aux property, config code and
        // track number, and i-12 is the previous group's material. Example: 22 segments give llc 3
        // and rows at i 21 and 14, levels 2 and 1.
        for (int i = parts.length - 1; i > 11; i -= 7) {
            // 去重标记
            String key = parts[i - 12] + "" + parts[i - 5] + "" + parts[i - 6] + "" + reqRowIdx + "" + parts[i - 4]
                + "" + parts[i - 3] + "" + parts[i - 2] + parts[i];
            if (isAddSet.contains(key)) { // 由于是逐层向上汇总，所以当有已经存在的key时，再向上汇总也是重复的
                break;
            } else {
                isAddSet.add(key);
            }

            HashMap<String, Object> row = new HashMap<String, Object>();
            // llc is decremented before use, so the last group gets level llc minus 1 and each
            // earlier group one less.
            MRPDataBalanceResolver.putRequire(ctx, row, rData, false, --llc);
            String usagePathReqDateKey = CPSUtil.buildUsagePathReqDateKey(parts[i - 12], parts[i - 5],
                reqRowIdx.toString(), parts[i - 4], parts[i - 3], parts[i - 2]);
            // A parent demand date cached for this path overrides the one putRequire wrote.
            Long reqDateFromCache = CPSUtil.getParentReqDateFromCache(ctx, usagePathReqDateKey);
            if (reqDateFromCache != null) {
                row.put("demanddate", reqDateFromCache);
            }
            row.put("topmaterial", rData.get(RequireField.MATERIAL.getName()));
            row.put("supmaterial", Long.valueOf(parts[i - 5]));

            // Demand and supply quantities both take the group's quantity segment; a non-numeric
            // segment throws NumberFormatException.
            row.put("demandqty", new BigDecimal(parts[i - 6]));
            row.put("supplyqty", new BigDecimal(parts[i - 6]));
            row.put("supplydate", ctx.getPlanDate().getTime());
            row.put("material", Long.valueOf(parts[i - 12]));
            row.put("origindemanddate", rData.getValue(RequireField.CPSDATE.getName()));
            row.put("supmaterialattr", rData.getValue(RequireField.MATERIALATTR.getName()));

            // 辅助属性
            row.put("supplyauxpty", Long.valueOf(parts[i - 4]));
            // 配置码
            row.put("supconfigcode", Long.valueOf(parts[i - 3]));
            // 跟踪号
            row.put("suptracknumber", Long.valueOf(parts[i - 2]));
            // 存在关键件信息,传入请求数据
            row.put("existkeypart", rData.getValue(RequireField.__EXIST_KEYPART__.getName()));
            // 关联单据信息，请求
            row.put("corebillno", rData.getValue(RequireField.COREBILLNO.getName()));
            row.put("corebillentryseq", rData.getValue(RequireField.COREBILLENTRYSEQ.getName()));
            row.put("corebillid", rData.getValue(RequireField.COREBILLID.getName()));
            row.put("corebillentryid", rData.getValue(RequireField.COREBILLENTRYID.getName()));

            row.put("fullsetstatus", "");
            row.put("supplybilltype", ResManager.loadKDString("", "CalcNetDemand_10",
                "mmc-mrp-mservice-controlnode", new Object[0]));
            row.put("editdate", ctx.getPlanDate().getTime());
            row.put("editreason", "PLAN");
            details.add(row);
        }
    }

    /**
     * 创建映射对象列表
     * 
     * @param details
     *            成功的映射对象列表
     * @param supply
     *            供给对象
     * @param usagePaths
     *            统计列表
     */
    private void addMapping(Integer reqRowIdx, Map<String, BigDecimal> levels, RowData supply,
        Set<String> usagePaths, List<Map<String, Object>> details, IMappingDataResolver resolver) {
        // Each level entry gives one candidate row. It holds requirement data at level 0, real
        // supply data at the supply index from the key's first segment, and the used quantity on
        // both sides.
        RequireRowData rData = requireTbl.fetchRow(reqRowIdx);
        for (Entry<String, BigDecimal> entry : levels.entrySet()) {

            // QTY is re-read on each iteration, so accepted rows reduce it cumulatively. Example:
            // QTY 10 with accepted uses 3 and 2 leaves 7, then 5.
            BigDecimal sQty = supply.getBigDecimal(SupplyField.QTY.getName());
            BigDecimal usedQty = entry.getValue();
            HashMap<String, Object> row = new HashMap<String, Object>();

            MRPDataBalanceResolver.putRequire(ctx, row, rData, false, 0);
            String levelKey = entry.getKey();
            String[] parts = levelKey.split("");
            // 存储的是真实的整个路径，方便做补单的层级计算
            usagePaths.add(reqRowIdx + "" + levelKey);

            // 还原所有真实供给信息
            MRPDataBalanceResolver.putSupply(ctx, row, supply, Integer.parseInt(parts[0]));
            row.put("topmaterial", rData.get(RequireField.MATERIAL.getName()));

            // The row material is the sixth-from-last segment, the material slot of the last
            // seven-segment group.
            row.put("material", Long.valueOf(parts[parts.length - 6]));
            row.put("origindemanddate", rData.getValue(RequireField.CPSDATE.getName()));
            row.put("supmaterialattr", supply.getValue(SupplyField.MATERIALATTR.getName()));
            row.put("supconfigcode", supply.getValue(SupplyField.CONFIGUREDCODE.getName()));
            row.put("suptracknumber", supply.getValue(SupplyField.TRACKNUMBER.getName()));
            row.put("demandplanscope", row.get("supplyplanscope"));
            row.put("demandqty", usedQty);
            row.put("supplyqty", usedQty);
            row.put("yieldratio", BigDecimal.ZERO);
            row.put("isvirtual", supply.getValue(SupplyField.__VIRTUAL_SUPPLY__.getName()));
            row.put("invtype", supply.get(SupplyField.INV_TYPE.getName()));
            row.put("invstatus", supply.get(SupplyField.INV_STATUS.getName()));
            // 关联单据信息，请求
            row.put("corebillno", rData.getValue(RequireField.COREBILLNO.getName()));
            row.put("corebillentryseq", rData.getValue(RequireField.COREBILLENTRYSEQ.getName()));
            row.put("corebillid", rData.getValue(RequireField.COREBILLID.getName()));
            row.put("corebillentryid", rData.getValue(RequireField.COREBILLENTRYID.getName()));

            // Rows are kept, and the supply deducted, only when a resolver exists and returns
            // true.
            if (resolver != null && resolver.resolve(levelKey, row)) {
                details.add(row);
                supply.update(SupplyField.QTY.getName(), sQty.subtract(usedQty));// 可用量减少
            }
        }
    }

    /**
     * Bisects for the largest quantity the stat node can complete. The search runs between min,
     * the best quantity achieved so far (initially 0), and max, the requested quantity.
     */
    private BigDecimal searchMaxCompleteQty(CPSRequireStatNode stats, BigDecimal max, StringBuilder keyBuffer,
        Integer supplyIdx) {

        BigDecimal targetQty = max;

        // 本轮齐套数量
        BigDecimal cycleTargetQty = BigDecimal.ZERO;

        BigDecimal min = BigDecimal.ZERO;
        // The cycle budget comes from configuration. Exhausting it throws with the node's state in
        // the message.
        int cycleCnt = ((Integer)ctx.getCfgValue(EnvCfgItem.CPS_MAX_QTY_SEARCH_CYCLE)).intValue();

        try {

            do {
                ctx.testEnvStatus();

                // A zero target returns at once; the finally block still records the status for
                // the pair.
                if (targetQty.compareTo(BigDecimal.ZERO) == 0) {
                    return BigDecimal.ZERO;
                }

                cycleTargetQty = stats.calcUsageStats((KDCloudCPSEnv)ctx, targetQty, cycleTargetQty, null, supplyIdx);

                // Once max and min are at most 1 apart, an attempt that falls short of its target
                // is rolled back and redone at min, and that result is returned.
                if (max.subtract(min).compareTo(BigDecimal.ONE) <= 0) {
                    int cmp = cycleTargetQty.compareTo(targetQty);
                    // 未达到目标数量时回滚并按下限重算
                    if (cmp < 0) {
                        stats.doRollback();
                        cycleTargetQty = stats.calcUsageStats((KDCloudCPSEnv)ctx, min, min, null, supplyIdx);
                    }
                    return cycleTargetQty;
                }

                // 处理齐套结果
                int cmp = cycleTargetQty.compareTo(min);
                // An attempt above min raises min. Otherwise the attempted quantity becomes the
                // new upper bound.
                if (cmp > 0) {
                    min = cycleTargetQty;
                } else if (cmp <= 0) {
                    max = targetQty;
                }

                // 二分逼近目标数量
                BigDecimal add = min.add(max);
                // The midpoint is truncated to an integer and never falls below min. Example, with
                // a conflict each time: max 10 achieving 6 gives min 6 and next target 8.
                // Achieving 6 again sets max 8 and target 7, then max 7 and target 6, and the
                // window of 1 ends the search at 6.
                targetQty = new BigDecimal(add.divide(TWO, 10, BigDecimal.ROUND_HALF_UP).intValue());
                cmp = targetQty.compareTo(min);
                if (cmp < 0) {
                    targetQty = min;
                }

                // Each attempt is rolled back. Without a conflict the achieved quantity is final,
                // so the window collapses onto it and the next cycle returns it.
                stats.doRollback();
                if (!stats.isConflict()) {
                    max = min;
                    targetQty = cycleTargetQty;
                }
            } while (--cycleCnt > 0);

            cycleCnt = ((Integer)ctx.getCfgValue(EnvCfgItem.CPS_MAX_QTY_SEARCH_CYCLE)).intValue();
            throw new RuntimeException(
                String.format("search cnt overflow error. max-cnt: %s, stats: %s", cycleCnt, stats.toString()));
        } finally {
            // finish runs with the last attempted result on every exit. The complete-set flag and
            // date are stored under the requirement-and-supply key that setFullSetStatus reads.
            stats.finish(ctx, cycleTargetQty);
            String rowKey = stats.getTopRowIdx() + "" + stats.getSupplyRowIdx();
            cpsDates.put(rowKey, stats.getCPSDate());
            fullsetTypes.put(rowKey, stats.isWayFullSet());
        }
    }

    /**
     * 设置齐套状态
     * 
     * @param rowKey
     *            请求行索引与供给行索引组合构成的key
     * @param row
     *            cps报表数据
     */
    private void setFullSetStatus(String rowKey, HashMap<String, Object> row) {
        // A recorded search decides the status and edit date, and incomplete results are also
        // marked handled. Without a record, the row's existing ishandle decides, so the row must
        // already hold it, and the edit date is the plan date.
        if (fullsetTypes.containsKey(rowKey)) {
            if (fullsetTypes.get(rowKey)) {
                row.put("fullsetstatus", "");
            } else {
                row.put("fullsetstatus", "");
                // 未齐套独立需求，该供给不用走处理动作
                row.put("ishandle", Boolean.TRUE);
            }
            row.put("editdate", cpsDates.get(rowKey));
        } else {
            if (Boolean.valueOf(row.get("ishandle").toString())) {
                row.put("fullsetstatus", "");
            } else {
                row.put("fullsetstatus", "");
            }
            row.put("editdate", ctx.getPlanDate().getTime());
        }
    }

    /** 还原数据 */
    private void restoreDatas(Set<String> mIds, Map<String, Integer> materials) {
        // Materials missing from the summary, or with count zero, are skipped. Requirements are
        // restored before supplies.
        for (String mId : mIds) {
            // 未参与计划的物料跳过
            Integer rc = materials.get(mId);
            if (rc == null || rc == 0) {
                continue;
            }

            /* 还原需求及供给数据 */
            restoreImpl(mId, true);
            restoreImpl(mId, false);
        }
    }

    /** 还原需求/供给数据(isRequire表示请求数据) */
    private void restoreImpl(String mId, boolean isRequire) {
        // Cache maps are named by a require or supply prefix plus the material id. Each entry key
        // splits into two parts, which are handed with the JSON rows to ctx.restoreTableDatas.
        String prefix;
        if (isRequire) {
            prefix = "require-";
        } else {
            prefix = "supply-";
        }

        // 获取指定物料对应的数据映射
        Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, prefix + mId);

        // A material with no cached map restores nothing.
        if (map == null) {
            return;
        }

        for (Entry<String, String> entry : map.entrySet()) {
            String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
            List<Object[]> list = JSON.parseArray(entry.getValue(), Object[].class);
            ctx.restoreTableDatas(splits[0], splits[1], mId, list, isRequire);
        }
    }

    /** 执行请求的优先级计算过程 */
    protected void executeRequirePriorityStep() {
        // An empty requirement table skips the step. RECALC recalculates levels and INHERIT runs
        // the same step with its flag set; any other mode, null included, throws KDBizException.
        PriorityLevelCalcMode plcm = ctx.getPriorityLevelCalcMode();
        if (ctx.requireDatas().size() == 0) {
            return;
        } else {
            if (PriorityLevelCalcMode.RECALC == plcm) {
                new MRPMReuqirePriorityLevelCalcStep(ctx).execute();
            } else if (PriorityLevelCalcMode.INHERIT == plcm) {
                new MRPMReuqirePriorityLevelCalcStep(ctx, true).execute();
            } else {
                throw new KDBizException(String.format("unknown priority calc mode: %s", plcm));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("", "CalcNetDemand_9", "mmc-mrp-mservice-controlnode",
            new Object[0]);
    }

    /**
     * Lazily created and saved in getShortageObj, giving one shortage header per step instance.
     */
    private DynamicObject shortageObj;
    private HashSet<String> calculatableIds;

    /**
     * Callback from addMapping: it fills row fields for a level key and returns whether the row is
     * kept.
     */
    private interface IMappingDataResolver {
        boolean resolve(String levelKey, HashMap<String, Object> row);
    }

    /**
     * 创建缺料分析表数据对象
     * 
     * @return 缺料分析表数据对象
     */
    private DynamicObject getShortageObj() {
        // Created and saved on first call, so its id can parent every batch of shortage rows.
        if (shortageObj == null) {
            PlanModel planModel = ctx.getService(PlanModel.class);
            shortageObj = BusinessDataServiceHelper.newDynamicObject("");
            shortageObj.set("caculatelog", ctx.getRunLogNumber());
            shortageObj.set("mrpplan", planModel.getPlanId());
            shortageObj.set("createtime", System.currentTimeMillis());
            shortageObj.set("runtype", ctx.getRunLog().getString("runtype"));
            SaveServiceHelper.save(new DynamicObject[] {shortageObj});
        }
        return shortageObj;
    }

    /**
     * 集合获取带有库存实时的供给行ID，预热库存实时数据
     */
    private void batchLoadInventory() {
        // Collects the bill ids of storage supply rows so real-time inventory is reloaded in one
        // call. It then gathers the warehouse ids of all requirement rows to prefetch their
        // organisations.
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        Set<Object> set = new HashSet<Object>();
        for (Object[] next : supplyTbl.getSrcDatas().getDatas()) {
            Object isInv = next[supplyTbl.getColIdx().get(SupplyField.ISSTORAGEDATA.getName())];
            if (MRPUtil.convert(isInv, Boolean.FALSE)) {
                set.add(next[supplyTbl.getColIdx().get(SupplyField.BILLID.getName())]);
            }
        }
        if (!set.isEmpty()) {
            cacheDatas.batchRelodDataPutCache("im_inv_realbalance", set, null);
        }

        // 预热执行下基础资料缓存
        {
            set.clear();
            for (Object[] next : requireTbl.getSrcDatas().getDatas()) {
                Long warehouse =
                    MRPUtil.convert(next[requireTbl.getColIdx().get(RequireField.WAREHOUSE.getName())], 0L);
                // Every requirement row's warehouse id is added to the set, which was cleared just
                // above for reuse.
                set.add(warehouse);
            }
            if (!set.isEmpty()) {
                cacheDatas.batchQueryOrgByWarehouse(set);
            }
        }
    }

    /**
     * 计算前释放老的预占
     */
    private void releaseReserve() {
        // Only plans with reservations enabled release and reload reservations.
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (isReserve) {
            Set<String> enableMaterials = new HashSet<>(ctx.getEnableMaterialIds());

            String json = MRPCacheManager.getInst().getData(ctx,
                MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
            boolean isSelectBillPlan = json == null ? false : Integer.parseInt(json) > 0;
            if (isSelectBillPlan) {
                // Select-bill plans release only the bills tied to the rows they select; other
                // plans release by enabled material.
                releaseSelectBills(planModel.getReleaseMode());
            } else {
                ReserveUtil.releaseReserveRecordByMaterials(ctx, enableMaterials, planModel.getReleaseMode(), "");
            }


            // Remaining records are cached per material for later write-offs. Their base
            // quantities are indexed in reserveMap, which createRSMappings uses to net new
            // reservations; a repeated key keeps the later record.
            Map<String, List<Object[]>> rowDataMap = ReserveUtil.getReserveRecordByMaterials(ctx, enableMaterials);
            // 缓存预占记录，做冲销时从缓存中取
            Map<String, Integer> reserveColIndex = ReserveUtil.getReserveColIndex();
            for (Entry<String, List<Object[]>> entry : rowDataMap.entrySet()) {
                String cacheKey =
                    MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), entry.getKey());
                MRPCacheManager.getInst().putSubData(ctx, "reserve_record", cacheKey,
                    JSON.toJSONString(entry.getValue(),
                        new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));

                // 汇总预占信息
                for (Object[] obj : entry.getValue()) {
                    Integer requireIdIdx = reserveColIndex.get("bill_id");
                    Integer requireEntryIdIdx = reserveColIndex.get("billentry_id");
                    Integer supplyIdIdx = reserveColIndex.get("");
                    Integer supplyEntryIdIdx = reserveColIndex.get("bal_entryid");
                    Integer qtyIdx = reserveColIndex.get("base_qty");
                    String key = String.format("", obj[requireIdIdx], obj[requireEntryIdIdx],
                        obj[supplyIdIdx], obj[supplyEntryIdIdx]);
                    reserveMap.put(key, (BigDecimal)obj[qtyIdx]);
                }
            }

            // 释放的预占信息，需要刷新库存预占
            CPSUtil.refreshReserveMapping((KDCloudCPSEnv)ctx, requireTbl, supplyTbl);
        }
    }
    /**
     * 释放选单计划涉及单据的预占
     * 
     * @param releaseMode
     *            释放模式
     **/
    private void releaseSelectBills(String releaseMode) {
        // Walks requirements with the same order, date window and selection filter as
        // getRequireIndexs to gather the bill ids whose reservations are released.
        PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
        RequirementDataTable requireTbl = ctx.requireDatas();
        ColumnDatas plCol;
        Iterator<Comparable<?>> iter;
        if (PriorityLevelApplyType.DYNAMIC == plat) {
            plCol = requireTbl.getCol(RequireField.__PRIORITY_LEVEL__.name());
            iter = plCol.descendingIterator();
        } else {
            plCol = requireTbl.getCol(RequireField.DATE.getName());
            iter = plCol.ascendingIterator();
        }

        if (ctx.getCustomParams("cps_begin") != null && ctx.getCustomParams("") != null) {
            beginDate = Long.valueOf(ctx.getCustomParams("cps_begin"));
            endDate = Long.valueOf(ctx.getCustomParams(""));
        }

        Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");
        Set<String> ids = new HashSet<String>(selectBills.size());
        Iterator<Entry<String, String>> propsIter = selectBills.entrySet().iterator();
        while (propsIter.hasNext()) {
            Entry<String, String> x = propsIter.next();
            List<Object[]> list = JSON.parseArray(x.getValue(), Object[].class);
            for (Object[] obj : list) {
                Long billId = MRPUtil.convert(obj[0], 0L);
                Long billEntryId = MRPUtil.convert(obj[1], 0L);
                ids.add(billId + "" + billEntryId);
            }
        }
        // 单据id
        Set<Long> billIds = new HashSet<>(16);
        while (iter.hasNext()) {
            Comparable<?> val = iter.next();
            List<Integer> rows = plCol.get(val);
            for (Integer idx : rows) {
                RequireRowData reqData = requireTbl.fetchRow(idx);
                String id = MRPUtil.convert(reqData.get(RequireField.BILLID.getName()), 0L) + ""
                    + MRPUtil.convert(reqData.get(RequireField.BILLENTRYID.getName()), 0L);
                BigDecimal netDemand = MRPUtil.convert(reqData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                Object supplyId = reqData.getValue(RequireField.SUPPLYBILLID.getName());
                boolean isCalc = netDemand.compareTo(BigDecimal.ZERO) > 0;
                if (beginDate != null && endDate != null) {
                    Long requireDate = 0L;
                    if (reqData.getValue(RequireField.CPSDATE.getName()) != null) {
                        requireDate = MRPUtil.convert(reqData.getValue(RequireField.CPSDATE.getName()), 0L);
                    } else {
                        requireDate = MRPUtil.convert(reqData.getValue(RequireField.DATE.getName()), 0L);
                    }
                    // 如果日期小于开始时间 或者大于结束时间
                    if ((beginDate.compareTo(requireDate) > 0) || (endDate.compareTo(requireDate) < 0)) {
                        continue;
                    }
                }
                Boolean isOnWork =
                    MRPUtil.convert(reqData.getValue(RequireField.__ISONWORK__.getName()), Boolean.FALSE);
                // A qualifying row contributes its core bill id, or its own BILLID when the
                // converted core id is 0. Example: core 0 and bill 55 give 55.
                if (supplyId == null && isCalc && ids.contains(id) && !isOnWork) {
                    // 单据id：优先取关联单据id
                    Long coreBillId = MRPUtil.convert(reqData.getValue(RequireField.COREBILLID.getName()), 0L);
                    billIds.add(coreBillId==0?reqData.getLong(RequireField.BILLID.getName()):coreBillId);
                } else {
                    // Other rows flagged for calculation contribute the bill ids of their child
                    // rows, found through SUPPLYBILLID, with the same core-id preference.
                    if (MRPUtil.convert(reqData.getValue(RequireField.__IS_CALC_REQUIRE__.getName()),
                        Boolean.FALSE)) {
                        Long billEntryId = MRPUtil
                            .convert(reqData.get(RequireField.BILLENTRYID.getName()), Long.valueOf(0L));
                        List<Integer> subRows = requireTbl.getCol(RequireField.SUPPLYBILLID.getName())
                            .get(billEntryId);
                        if (!subRows.isEmpty()) {
                            for (RequireRowData subRow : requireTbl.fetchRow(subRows)) {
                                Long subCoreBillId = MRPUtil.convert(subRow.getValue(RequireField.COREBILLID.getName()), 0L);
                                billIds.add(subCoreBillId==0?subRow.getLong(RequireField.BILLID.getName()):subCoreBillId);
                            }
                        }
                    }
                }
            }
        }
        // 释放单据预占
        ReserveUtil.releaseReserveRecordByBillIds(ctx, billIds, releaseMode, "");
    }

    /**
     * 添加在制品供给行
     *
     * @param reqData
     *            需求行
     */
    private void addOnWorkSupply(RequireRowData reqData) {
        // A positive picked quantity becomes a virtual storage supply for the same material and
        // bill. Its index is stored on the requirement, and a node capped at the picked quantity
        // is registered. Each call appends another supply row.
        BigDecimal recQty = MRPUtil.convert(reqData.getValue(RequireField.RECQTY.getName()), BigDecimal.ZERO);
        // 领料数量大于0时，在供给表新增库存供给
        if (recQty.compareTo(BigDecimal.ZERO) > 0) {
            // 预设空值避免越界
            int size = supplyTbl.getColIdx().size();
            Object[] data = new Object[size];
            // 供货组织
            data[supplyTbl.getColIdx().get(SupplyField.SUPPLYORGUNIT.getName())] =
                reqData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
            // 供给日期
            data[supplyTbl.getColIdx().get(SupplyField.DATE.getName())] =
                reqData.getValue(RequireField.DATE.getName());
            // 单据编号
            data[supplyTbl.getColIdx().get(SupplyField.BILLNUMBER.getName())] = "";
            // 单据id
            data[supplyTbl.getColIdx().get(SupplyField.BILLID.getName())] =
                reqData.getValue(RequireField.BILLID.getName());
            // 单据分录
            data[supplyTbl.getColIdx().get(SupplyField.BILLENTRYID.getName())] =
                reqData.getValue(RequireField.BILLENTRYID.getName());
            // 物料
            data[supplyTbl.getColIdx().get(SupplyField.MATERIAL.getName())] =
                reqData.getValue(RequireField.MATERIAL.getName());
            // 物料属性
            data[supplyTbl.getColIdx().get(SupplyField.MATERIALATTR.getName())] =
                reqData.getValue(RequireField.MATERIALATTR.getName());
            // 单据实体
            data[supplyTbl.getColIdx().get(SupplyField.BILL_ENTITY.getName())] =
                reqData.getValue(RequireField.BILL_ENTITY.getName());
            // 单据分录序号
            data[supplyTbl.getColIdx().get(SupplyField.BILLENTRYSEQ.getName())] =
                reqData.getValue(RequireField.BILLENTRYSEQ.getName());
            // 跟踪号
            data[supplyTbl.getColIdx().get(SupplyField.TRACKNUMBER.getName())] =
                reqData.getValue(RequireField.TRACKNUMBER.getName());
            // 配置码
            data[supplyTbl.getColIdx().get(SupplyField.CONFIGUREDCODE.getName())] =
                reqData.getValue(RequireField.CONFIGUREDCODE.getName());
            // 辅助属性
            data[supplyTbl.getColIdx().get(SupplyField.MATERIALFLEXPROPS.getName())] =
                reqData.getValue(RequireField.MATERIALFLEXPROPS.getName());
            // 虚拟数据
            data[supplyTbl.getColIdx().get(SupplyField.__VIRTUAL_SUPPLY__.getName())] = true;
            // 供给数量
            data[supplyTbl.getColIdx().get(SupplyField.QTY.getName())] = recQty;
            // The model number comes from a localized resource rather than from the requirement.
            data[supplyTbl.getColIdx().get(CommonField.__MODEL_NUMBER__.name())] =
                ResManager.loadKDString("", "CalcNetDemand_11", "mmc-mrp-mservice-controlnode", new Object[0]);
            // 标记为库存数据
            data[supplyTbl.getColIdx().get(SupplyField.ISSTORAGEDATA.getName())] = true;
            RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(), data,
                supplyTbl.size() - 1, ResType.SUPPLY);
            // fillNoIndex returns the real appended index, which keys the node and is stored on
            // the requirement.
            int idx = supplyTbl.fillNoIndex(supply);
            // 记录对应的供给行索引
            reqData.update(RequireField.__SUPPLY_IDX__.getName(), idx);
            CPSSupplyStatNode node = new CPSSupplyStatNode(idx);
            node.setMaxQty(recQty);
            allUsedSupplys.put(idx, node);
        }
    }
    /**
     * 多单抢占优先级接口
     */
    private void reorderPriority() {
        // Cached overrides map a bill entity to billId-entryId keys and priorities. Example: key
        // "7-9" sets the priority of the row for bill 7, entry 9. Rows without a key keep their
        // level.
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        Map<String, Object> updatePriporityMap = dStore.mapGetAll("updatepripority");

        Integer size = requireTbl.size();
        for (int reqRowIdx = 0; reqRowIdx < size; reqRowIdx++) {
            RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);

            String billEntity = reqData.getString(RequireField.BILL_ENTITY.getName());
            if (updatePriporityMap.containsKey(billEntity)) {

                @SuppressWarnings("unchecked")
                Map<String, Integer> entryPriority = (Map<String, Integer>)updatePriporityMap.get(billEntity);
                Long reqEntryId = MRPUtil.convert(reqData.getLong(RequireField.BILLENTRYID.getName()), 0L);
                Long reqBillId = MRPUtil.convert(reqData.getLong(RequireField.BILLID.getName()), 0L);
                // 没有取到新优先级的需求，维持之前的优先级
                if (entryPriority.containsKey(reqBillId + "-" + reqEntryId)) {
                    Integer nowPriority = entryPriority.get(reqBillId + "-" + reqEntryId);
                    requireTbl.updateValue(RequireField.__PRIORITY_LEVEL__.name(), reqRowIdx, nowPriority);
                }
            }

        }

    }
    // endregion
}
