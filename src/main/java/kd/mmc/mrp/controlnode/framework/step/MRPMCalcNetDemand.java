package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.plugin.IMRPCalculatePlugIn;
import kd.mmc.mrp.framework.plugin.MRPMPlugInFactory;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.ConsistentUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.sdk.mmc.mrp.extpoint.IMRPClearHistoryDataPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多组织，计算净需求
 */
public class MRPMCalcNetDemand extends AbstractMRPStep {

    // 按需生成计划订单相关参数
    private boolean isSelectMaterialPlan = false;
    private boolean isSelectMaterialPlan4PlanScope = false;
    private boolean isSelectBillPlan = false;

    private Set<String> dependMaterials = new HashSet<>(16);
    // 选择物料需要清理的计划订单ID集合
    private Set<Long> allDeleteIds = new HashSet<>(16);
    // 选择物料需要清理的协同计划单ID集合
    private Set<Long> allDeleteCollIds = new HashSet<>(16);

    public MRPMCalcNetDemand(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {

        IMRPCalculatePlugIn[] plugins = MRPMPlugInFactory.createCalculatePlugins(ctx);
        for (IMRPCalculatePlugIn plugin : plugins) {
            plugin.setup(ctx);
        }

        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        this.isSelectMaterialPlan = cacheDatas.isSelectMaterialPlan();
        this.isSelectMaterialPlan4PlanScope = cacheDatas.isSelectMaterialPlan4PlanScope();
        this.isSelectBillPlan = cacheDatas.isSelectBillPlan();
        this.dependMaterials = new HashSet<>(16);
        this.allDeleteIds = new HashSet<>(16);
        this.allDeleteCollIds = new HashSet<>(16);

        // 使用低层码集合进行计算
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();

        // 先获取全部需求物料，再进行计算
        Set<String> requireMaterials = ctx.bomDatas().getRequireMaterials();
        Set<String> requireLlc2m = new HashSet<>(requireMaterials);

        // 库存级别物料集合
        InventoryModel service = ctx.getService(InventoryModel.class);
        InvLevel invLevel = service == null ? null : service.getInvLevel();
        Set<String> invLevelMids = invLevel == null ? null : invLevel.getAllMaterials().stream().map(Object::toString).collect(Collectors.toSet());

        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
        Set<String> mIds = Collections.emptySet();
        if (json != null) {
            mIds = new HashSet<>(JSON.parseArray(json, String.class));
        }
        //如果没有启用选择物料计算 ，将库存级别物料全部添加到需求物料中
        if (mIds.isEmpty() && invLevelMids != null && !invLevelMids.isEmpty()) {
            requireLlc2m.addAll(invLevelMids);
            requireMaterials.addAll(invLevelMids);
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getRequireMaterialKey(ctx.getMRPContextId()),
                JSON.toJSONString(requireMaterials));
        }
        // 如果启用了库存计划，库存计划中也可能有除需求物料外的物料，需要将其加入到需求物料中
        String value = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getInvMaterialKey(ctx.getMRPContextId()));
        if (value != null) {
            Collection<String> invPlanMaterials = new HashSet<>(JSON.parseArray(value, String.class));
            if (!mIds.isEmpty()) {
                invPlanMaterials = CollectionUtils.intersection(invPlanMaterials, mIds);
            }
            requireLlc2m.addAll(invPlanMaterials);
            requireMaterials.addAll(invPlanMaterials);
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getRequireMaterialKey(ctx.getMRPContextId()),
                JSON.toJSONString(requireMaterials));
        }

        // 按需生成计划订单-选择物料计划: 启用清理原计划订单后，需求物料集合需要扩展为全部需求物料(根因、替代、相关都需要清理原数据)，并计算，但是按需生成计划订单，只会计算相关的物料
        if (isSelectMaterialPlan) {
            // 选择物料范围+根因替代相关的物料集合
            json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getOriginSelectBillMaterialKey(ctx.getMRPContextId()));
            if (json != null) {
                Set<String> originMids = new HashSet<>(JSON.parseArray(json, String.class));
                dependMaterials.addAll(originMids);
            }
        }

        int i = 0;
        Set<String> calculatedMaterials = new HashSet<>(16);
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);

        // 初始化评估项对应的评估维度
        Map<Long, List<String>> consistType2Dim = initConsistTypeDim();

        // 如果不是单层计算，则按低层码逐层计算（计算这部分物料之前，先初始化相应的数据）
        if (!requireDataModel.isIs_single_calc()) {
            for (Set<String> materialIds : llc2m) {
                recordCalculatedMaterials(calculatedMaterials, materialIds);
                initConsistRecord(materialIds, consistType2Dim);
                calc(i++, materialIds, plugins);
                lr.saveStepLog(false);
                // 已经发出去的，全部删除掉
                if (materialIds != null) {
                    requireLlc2m.removeAll(materialIds);
                }
            }
        }
        // 然后再把剩余的计算掉
        if (!requireLlc2m.isEmpty()) {
            recordCalculatedMaterials(calculatedMaterials, requireLlc2m);
            initConsistRecord(requireLlc2m, consistType2Dim);
            calc(i, requireLlc2m, plugins);
        }

        if (isSelectMaterialPlan || isSelectBillPlan) {
            RequireDataModel require = ctx.getService(RequireDataModel.class);
            // 计划订单单据
            String outputType = require.getOutputType();
            // 协同计划单单据
            String outputCollaborativeorder = require.getOutputCollaborativeorder();

            // 按照选择所有选择物料的清理范围，进行计划订单的删除操作
            MRPClearDataUtil.clearHisData(allDeleteIds, ctx, outputType, "po-clear",
                MRPPlanOrderClearEvent.class, true);
            // 按照选择所有选择物料的清理范围，进行协同计划单的删除操作
            MRPClearDataUtil.clearHisData(allDeleteCollIds, ctx, outputCollaborativeorder, "colPlanBill-clear",
                MRPCollaboratePlanBillClearEvent.class, true);

            if ((allDeleteIds.size() + allDeleteCollIds.size()) > 0) {
                // 等到全部计划订单都删除完成，才可以继续后续计算
                ctx.wait4Response();
            }
        }

        for (i = 0; i < plugins.length; i++) {
            plugins[i].tearDown();
        }
    }

    /**
     * 已参与计算的物料记录
     */
    private void recordCalculatedMaterials(Set<String> calculatedMaterials, Set<String> materialIds) {
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            calculatedMaterials.addAll(materialIds);
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getCalculatedMaterialKey(ctx.getMRPContextId()),
                JSON.toJSONString(calculatedMaterials));
        }
    }

    /**
     * 查询出存在相应的评估类型后初始化评估维度
     *
     * */
    private Map<Long, List<String>> initConsistTypeDim() {
        // 存储评估项对应评估维度
        Map<Long, List<String>> consistType2Dim = new HashMap<>(4);
        if (!ConsistentUtil.isConsistSupplier(ctx)) {
            return consistType2Dim;
        }
        // 查询存在记录的评估类型
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        qFilter.and("mainmaterial", ">", 0L);
        Set<Long> ruleIds = new HashSet<>(4);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
            "msplan_consistency_record", "ruletype", new QFilter[]{qFilter}, null)) {
            for (Row row : dataSet) {
                ruleIds.add(row.getLong("ruletype"));
            }
        }
        // 初始化评估项对应的评估维度
        String select = "id,entryentity.dimenfieldflag dimenfieldflag";
        QFilter qFilterType = new QFilter("id", "in", ruleIds);
        qFilterType.and("ruletype", "=", "A");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
            "msplan_consistentruletype", select, new QFilter[]{qFilterType}, null)) {
            for (Row row : dataSet) {
                List<String> dim = consistType2Dim.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>(2));
                dim.add(row.getString("dimenfieldflag"));
            }
        }
        // 维度按自然序排序，方便生成key时保持一致
        for (Map.Entry<Long, List<String>> entry : consistType2Dim.entrySet()) {
            entry.getValue().sort(Comparator.naturalOrder());
        }
        return consistType2Dim;
    }

    /**
     * 缓存评估记录信息
     *
     * */
    private void initConsistRecord(Set<String> materialIds, Map<Long, List<String>> consistType2Dim) {
        // 评估维度对应的需求字段
        Set<String> dimFieldCol = new HashSet<>(2);
        if (!ConsistentUtil.isConsistSupplier(ctx)) {
            return;
        }
        // 分批查询评估记录(主物料为需求物料和替代物料为需求物料的记录)
        int count = 0;
        int batch = (int) ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
        Set<Long> mids = new HashSet<>(batch);
        Iterator<String> iter = materialIds.iterator();
        while (true) {
            count = 0;
            mids.clear();
            while (iter.hasNext()) {
                Long id = Long.parseLong(iter.next());
                count++;
                mids.add(id);
                if (count == batch) {
                    break;
                }
            }
            // 按评估维度字段及其取值的哈希值缓存分供商
            Map<Integer, Map<Integer, Set<Long>>> k2vAndSupplier = new HashMap<>(4);
            dimFieldCol.addAll(queryConsistRecordByMaterialField("mainmaterial", mids, consistType2Dim, k2vAndSupplier));
            dimFieldCol.addAll(queryConsistRecordByMaterialField("matchmaterial", mids, consistType2Dim, k2vAndSupplier));
            // 保存评估信息，供其他节点使用
            for (Map.Entry<Integer, Map<Integer, Set<Long>>> kEntry : k2vAndSupplier.entrySet()) {
                Map<Integer, Set<Long>> vMap = kEntry.getValue();
                Integer k = kEntry.getKey();
                for (Map.Entry<Integer, Set<Long>> vEntry : vMap.entrySet()) {
                    Integer v = vEntry.getKey();
                    Set<Long> suppliers = vEntry.getValue();
                    MRPCacheManager.getInst().putSubData(ctx,
                        "consist_record_prefix_" + k,
                        MRPRuntimeConsts.getConsistentRecordValue(ctx.getMRPContextId(), v),
                        JSON.toJSONString(suppliers));
                }
            }
            if (count < batch) {
                break;
            }
        }
        if (!dimFieldCol.isEmpty()) {
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getConsistentRecordKey(ctx.getMRPContextId()),
                JSON.toJSONString(dimFieldCol));
        }
    }

    /**
     * 查询评估记录
     * 1.查询含评估项的记录，评估项对应的需求字段加入评估字段集合
     * 2.直接保存分供商信息
     *
     * */
    private Set<String> queryConsistRecordByMaterialField(String materialField, Set<Long> mids,
                                                          Map<Long, List<String>> consistType2Dim, Map<Integer, Map<Integer, Set<Long>>> k2vAndSupplier) {
        QFilter qFilter = new QFilter(materialField, "in", mids);
        qFilter.and("billstatus", "=", "C");
        Set<String> dimFieldCol = new HashSet<>(2);
        String selectFields = String.format("id, ruletype, tracknumber, project, wbs, country, productmodel, customer," +
            " mulsupplier.fbasedataid supplier, %s", materialField);
        StringBuilder kSb = new StringBuilder();
        StringBuilder vSb = new StringBuilder();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
            "msplan_consistency_record", selectFields, new QFilter[]{qFilter}, null)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            for (Row row : dataSet) {
                kSb.setLength(0);
                vSb.setLength(0);
                Long ruletype = row.getLong("ruletype");
                List<String> dims = consistType2Dim.get(ruletype);
                if (dims == null) {
                    dims = new ArrayList<>(1);
                    dims.add(materialField);
                }
                // 逐一获取维度字段值
                for (String dim : dims) {
                    String requireField = ConsistentUtil.getRequireFieldByConsistDim(dim);
                    if (StringUtils.isNotBlank(requireField) && rowMeta.getFieldIndex(dim, false) >= 0) {
                        ConsistentUtil.appendValueBySign(kSb, ",", requireField);
                        ConsistentUtil.appendValueBySign(vSb, "\u0001", row.get(dim));
                    }
                }
                // 保存需求字段关联的分供商信息
                Long supplier = row.getLong("supplier");
                if (supplier > 0) {
                    dimFieldCol.add(kSb.toString());
                    Map<Integer, Set<Long>> vAndSuppliers = k2vAndSupplier.computeIfAbsent(kSb.toString().hashCode(), k -> new HashMap<>(16));
                    Set<Long> suppliers = vAndSuppliers.computeIfAbsent(vSb.toString().hashCode(), k -> new LinkedHashSet<>(2));
                    suppliers.add(supplier);
                }
            }
        }
        return dimFieldCol;
    }

    protected void calc(int llc, Set<String> ids, IMRPCalculatePlugIn[] plugins) {

        int clearOrderCount = 0;
        int clearColCount = 0;
        if (isSelectMaterialPlan && ids != null) {
            int[] counts = selectMaterialPlanClearOrder(llc, ids);
            clearOrderCount = counts[0];
            clearColCount = counts[1];
        }

        lr.createSubStepLog(llc, String.format(ResManager.loadKDString("计算第%s层的物料", "MRPMCalcNetDemand_0", "mmc-mrp-mservice-controlnode", new Object[0]), llc), stepIdx);

        int subCount = 0;
        long start = System.currentTimeMillis();

        // 统计请求、供应、明细、相关需求数量
        DefaultOnResponse defaultResolver = ctx.getMQManager().getOnResponse();
        defaultResolver.resetStatsCount("REQUIRE_COUNT", "SUPPLY_COUNT", "DETAIL_COUNT", "DEPENDENT_COUNT");

        boolean enableBatchDistributeEvent = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.NET_DEMAND_CALC_ENABLE_BATCH_DISTRIBUTE_EVENT), Boolean.FALSE);
        Integer batch = (Integer) ctx.getCfgValue(EnvCfgItem.NET_DEMAND_CALC_EVENT_BATCH);

        if (ids != null) {
            // 先发送非替代组物料的计算事件，替代组物料收集后再统一发送

            // 保存替代组分组，以物料ID为key
            Map<String, Set<String>> replaceGroups = new LinkedHashMap<>(16);
            for (String materialID : ids) {
                Set<String> group = null;
                // 如果该物料在替代组中
                if (ctx.bomDatas().isInReplaceGroup(materialID)) {
                    // 替代物料已发送过，不再发送
                    if (ctx.bomDatas().isSendedByReplaceGroup(materialID)) {
                        continue;
                    }
                    // 尝试获取该物料对应组ID，并标记该组已发事件
                    group = ctx.bomDatas().getReplaceGroupAndTagSended(materialID);
                }

                // 按需生成计划订单，如果物料不需要参与计算，则直接跳过
                if (isNotCalcMaterialBySelectMaterialPlan(materialID, group)) {
                    continue;
                }

                if (group != null) {
                    replaceGroups.put(materialID, group);
                    continue;
                }
                subCount++;
                MRPEvent event = createEvent(llc);
                event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialID);
                event.setRecorder(lr);
                event.setSubStepIdx(llc);

                ctx.runTask(event);

                // 启用分批发送时，每发送一批事件等待其处理完成
                if (enableBatchDistributeEvent && batch > 0 && subCount % batch == 0) {
                    ctx.wait4Response(true);
                }
            }
            // 处理替代组物料计算事件
            int benchCount = 0;
            for (Map.Entry<String, Set<String>> entry : replaceGroups.entrySet()) {
                subCount++;
                MRPEvent event = createEvent(llc);
                event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, entry.getKey());
                event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP, JSON.toJSONString(entry.getValue()));
                event.setParam(MultiThreadCacheKey.IS_INDEPENDENT_REPLACE, ctx.bomDatas().isDependReplaceGroup(entry.getKey()));
                // 判断是否为基准物料替代
                boolean isBenchMark = ctx.bomDatas().isBenchMarkMaterialReplaceGroup(entry.getValue());
                event.setParam(MultiThreadCacheKey.IS_BENCH_MARK_MATERIAL_BY_GROUP, isBenchMark);
                // 替代组编号：层级_序号
                String benchGroup = String.format("%s_%s", llc, benchCount++);
                event.setParam(MultiThreadCacheKey.BENCH_MARK_GROUP_NO, benchGroup);
                event.setRecorder(lr);
                event.setSubStepIdx(llc);
                ctx.runTask(event);
                if (enableBatchDistributeEvent && batch > 0 && subCount % batch == 0) {
                    ctx.wait4Response(true);
                }
            }
        }

        if (ids == null) {
            lr.updateSubStepLog(llc, "entrydetailmsg", "llc: " + llc + ", empty materials.");
        } else {
            lr.updateSubStepLog(llc, "entrydetailmsg", String.format(ResManager.loadKDString("剩余计算事件：%s", "MRPMCalcNetDemand_1", "mmc-mrp-mservice-controlnode", new Object[0]), subCount));
        }
        lr.updateSubStepLog(llc, "entryprocessdata", subCount);
        lr.saveStepLog(false);

        // 等待本层全部事件完成之后，才进行后面的处理
        ctx.wait4Response();
        dataAmount += subCount;

        for (int i = 0; i < plugins.length; i++) {
            plugins[i].execute();
        }
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);

        if (isSelectMaterialPlan && ids != null) {
            // 选择物料+选择范围计算时，需要将所有选择物料相关需求物料的计划范围合并到"按组织-物料"获取需求范围中
            Set<String> dependMids = new HashSet<>(16);
            Map<String, Set<String>> orgAndMid2AllScope = new HashMap<>(16);
            for (String materialID : ids) {
                String cacheValue = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getDependRequireMaterialKey(ctx.getMRPContextId(), materialID));
                if (cacheValue != null && !cacheValue.isEmpty()) {
                    dependMids.addAll(JSON.parseArray(cacheValue, String.class));
                }

                cacheValue = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getDependRequireMaterialPlanScopeKey(ctx.getMRPContextId(), materialID));
                if (cacheValue != null) {
                    Map<String, Set<String>> map = JSONObject.parseObject(cacheValue, new TypeReference<Map<String, Set<String>>>() {
                    });
                    for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                        Set<String> allValue = orgAndMid2AllScope.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                        allValue.addAll(entry.getValue());
                    }
                }
            }
            this.dependMaterials.addAll(dependMids);
            cacheDatas.getOrgAndMid2scope().clear();
            for (Map.Entry<String, Set<String>> entry : orgAndMid2AllScope.entrySet()) {
                String[] keyParts = entry.getKey().split("\u0001");
                String value = MRPCacheManager.getInst().getSubData(ctx, "materialscope_relation\u0001" + keyParts[0],
                    MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), keyParts[1]));
                Set<String> set = entry.getValue();
                if (value != null) {
                    set.addAll(JSON.parseArray(value, String.class));
                }
                MRPCacheManager.getInst().putSubData(ctx, "materialscope_relation\u0001" + keyParts[0],
                    MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), keyParts[1]),
                    JSON.toJSONString(set));
            }
        }

        // 按需生成计划订单-选择物料计划: 在该逻辑下，计算计划订单，同时计算动态范围的 删除ids 集合，此处获取对应动态集合，用于前端展示
        if (isSelectBillPlan && ids != null) {
            RequireDataModel require = ctx.getService(RequireDataModel.class);
            // 计划订单单据
            String outputType = require.getOutputType();
            // 协同计划单单据
            String outputCollaborativeorder = require.getOutputCollaborativeorder();
            Set<Long> deleteIds = new HashSet<>(16);
            Set<Long> deleteCollIds = new HashSet<>(16);
            for (String materialID : ids) {

                String cacheValue = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectPlanDeleteOrderIdsKey(ctx.getMRPContextId(), materialID));
                if (cacheValue != null && !cacheValue.isEmpty()) {
                    List<Long> dpIds = JSON.parseArray(cacheValue, Long.class);
                    clearOrderCount += dpIds.size();
                    deleteIds.addAll(dpIds);
                }

                cacheValue = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectPlanDeleteCollIdsKey(ctx.getMRPContextId(), materialID));
                if (cacheValue != null && !cacheValue.isEmpty()) {
                    List<Long> dcIds = JSON.parseArray(cacheValue, Long.class);
                    clearColCount += dcIds.size();
                    deleteCollIds.addAll(dcIds);
                }
            }

            allDeleteIds.addAll(deleteIds);
            allDeleteCollIds.addAll(deleteCollIds);

            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDynamicDeleteDataKey(ctx.getMRPContextId(), llc, outputType),
                JSON.toJSONString(deleteIds, SerializerFeature.DisableCircularReferenceDetect));
            cacheDatas.setDeleteBillsByLlc(llc, outputType, deleteIds);

            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDynamicDeleteDataKey(ctx.getMRPContextId(), llc, outputCollaborativeorder),
                JSON.toJSONString(deleteCollIds, SerializerFeature.DisableCircularReferenceDetect));
            cacheDatas.setDeleteBillsByLlc(llc, outputCollaborativeorder, deleteCollIds);
        }

        // 按需生成计划订单时，额外展示清理的计划订单及协同计划单数量
        if (!isSelectMaterialPlan && !isSelectBillPlan) {
            lr.updateSubStepLog(llc, "entrydetailmsg", String.format(ResManager.loadKDString("剩余计算事件：0, 【输入】需求数量： %1$s，供应数量：%2$s。【输出】明细数量：%3$s，相关需求数量：%4$s。",
                "MRPMCalcNetDemand_2", "mmc-mrp-mservice-controlnode", new Object[0]), defaultResolver.getStatsCount("REQUIRE_COUNT"),
                defaultResolver.getStatsCount("SUPPLY_COUNT"), defaultResolver.getStatsCount("DETAIL_COUNT"),
                defaultResolver.getStatsCount("DEPENDENT_COUNT")));
        } else {
            lr.updateSubStepLog(llc, "entrydetailmsg", String.format(ResManager.loadKDString("剩余计算事件：0, 【输入】需求数量： %1$s，供应数量：%2$s。" +
                    "【输出】明细数量：%3$s，相关需求数量：%4$s，清理计划订单数量：%5$s，清理协同计划单数量：%6$s。",
                "MRPMCalcNetDemand_3", "mmc-mrp-mservice-controlnode", new Object[0]), defaultResolver.getStatsCount("REQUIRE_COUNT"),
                defaultResolver.getStatsCount("SUPPLY_COUNT"), defaultResolver.getStatsCount("DETAIL_COUNT"),
                defaultResolver.getStatsCount("DEPENDENT_COUNT"), clearOrderCount, clearColCount));
        }

        double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
        lr.updateSubStepLog(llc, "entryoperatmin", time);
        lr.updateSubStepLog(llc, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
    }

    /**
     * 物料或物料组（一般是替代组）, 需要在需求物料集合中筛选出 选择物料的需求物料集合中的物料，才能进行计算
     *
     * @param materialID 物料ID
     * @param group      获取成功则为物料组，获取不到则为null
     * @return true：不计算 / false：正常计算
     */
    private boolean isNotCalcMaterialBySelectMaterialPlan(String materialID, Set<String> group) {
        // 按需生成计划订单-选择物料计划：物料筛选范围需要根据选择物料集合进行二次筛选
        if (isSelectMaterialPlan) {
            boolean isCalc;
            // 替代组里面，有一个在，即可算
            if (group != null && !group.isEmpty()) {
                isCalc = false;
                for (String m : group) {
                    if (dependMaterials.contains(m)) {
                        isCalc = true;
                        break;
                    }
                }
            } else {
                isCalc = dependMaterials.contains(materialID);
            }

            return !isCalc;
        }
        return false;
    }

    /**
     * 清理物料为 ids 的计划订单及协同计划单
     */
    private int[] selectMaterialPlanClearOrder(int llc, Set<String> ids) {
        int clearOrderCount = 0;
        int clearColCount = 0;
        String isClear = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getClearHisOrderKey(ctx.getMRPContextId()));
        if (!MRPUtil.convert(isClear, Boolean.FALSE)) {
            return new int[]{clearOrderCount, clearColCount};
        }

        RequireDataModel require = ctx.getService(RequireDataModel.class);
        // 计划订单单据
        String outputType = require.getOutputType();
        // 协同计划单单据
        String outputCollaborativeorder = require.getOutputCollaborativeorder();
        PlanModel planModel = ctx.getService(PlanModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        Set<String> orgs = cacheDatas.getSelectMaterialOrg();
        Set<Long> ms = new HashSet<>(ids.size());
        for (String materialID : ids) {
            if (isSelectMaterialPlan && dependMaterials.contains(materialID)) {
                ms.add(Long.parseLong(materialID));
            }
        }

        if (ms.isEmpty()) {
            return new int[]{clearOrderCount, clearColCount};
        }

        boolean isautodropplanbill = (boolean) planModel.getPlanDataByParam("isautodropplanbill", false);
        List<String> orderTypes = new ArrayList<>(4);
        String auditordertype = (String) planModel.getPlanDataByParam("auditordertype", "");
        for (String type : auditordertype.split(",")) {
            if (StringUtils.isNotBlank(type)) {
                orderTypes.add(type);
            }
        }

        boolean isDeleteAuditBill = isautodropplanbill && !orderTypes.isEmpty();
        HashSet<String> supplyOrgs = new HashSet<>(planModel.getSupplyorgs());

        QFilter filterRequireOrg = new QFilter("org", "in",
            isSelectMaterialPlan4PlanScope ? MRPUtil.setStringParseLong(orgs) : MRPUtil.setStringParseLong(planModel.getRequirorgs()));
        QFilter filterSupplyOrg = new QFilter("proorpurorg", "in", MRPUtil.setStringParseLong(supplyOrgs));
        List<QFilter> qFilters = MRPClearDataUtil.getMRPClearHistoryDataFilter(ctx, filterRequireOrg, filterSupplyOrg);
        List<QFilter> qFilterList = new ArrayList<>(qFilters);
        QFilter qFilterMaterial = new QFilter("material", "in", ms);
        qFilterList.add(qFilterMaterial);
        Set<Long> deleteIds = new HashSet<>(16);
        //计划订单清理
        try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputType, "id,org,material,planscope", getPlanOrderClearFilters(qFilterList), "")) {
            addClearIds(dataset, deleteIds, "org", "material");
        }

        if (isDeleteAuditBill) {
            try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputType, "id,org,material,planscope",
                getPlanOrderClearFilters(MRPClearDataUtil.getDeleteAuditBillFilters(qFilters, qFilterList, orderTypes)), "")) {
                addClearIds(dataset, deleteIds, "org", "material");
            }
        }

        clearOrderCount += deleteIds.size();
        allDeleteIds.addAll(deleteIds);

        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDynamicDeleteDataKey(ctx.getMRPContextId(), llc, outputType),
            JSON.toJSONString(deleteIds, SerializerFeature.DisableCircularReferenceDetect));
        cacheDatas.setDeleteBillsByLlc(llc, outputType, deleteIds);
        //协同计划单过滤字段调整
        filterRequireOrg.__setProperty("org");
        filterSupplyOrg.__setProperty("supplyorg");
        qFilterMaterial.__setProperty("materiel");

        Set<Long> deleteCollIds = new HashSet<>(16);
        MRPClearDataUtil.addCollaborativeorderBillStatusFilter(qFilterList);
        //协同计划单清理
        try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputCollaborativeorder, "id,org,materiel,planscope", getCollaborativeOrderClearFilters(qFilterList), "")) {
            addClearIds(dataset, deleteCollIds, "org", "materiel");
        }

        clearColCount += deleteCollIds.size();
        allDeleteCollIds.addAll(deleteCollIds);

        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDynamicDeleteDataKey(ctx.getMRPContextId(), llc, outputCollaborativeorder),
            JSON.toJSONString(deleteCollIds, SerializerFeature.DisableCircularReferenceDetect));
        cacheDatas.setDeleteBillsByLlc(llc, outputCollaborativeorder, deleteCollIds);
        // 根据待删除的单据ID，删除对应预留数据
        ReserveUtil.reserveRemoveByBillId(deleteIds, ctx.getRunLogNumber());
        ReserveUtil.reserveRemoveByBillId(deleteCollIds, ctx.getRunLogNumber());

        return new int[]{clearOrderCount, clearColCount};
    }

    private void addClearIds(DataSet dataset, Set<Long> deleteIds, String orgField, String materialField) {

        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);

        for (Row row : dataset) {
            Long id = row.getLong("id");
            Long org = row.getLong(orgField);
            Long mid = row.getLong(materialField);
            Long orderPlanScope = row.getLong("planscope");

            // 按需生成计划订单-选择范围计划时，判断该订单对应物料对应计划范围是否被选择，如果没选，则不删除；如果选择了，则删除
            if (isSelectMaterialPlan4PlanScope) {

                Set<String> cacheValue = cacheDatas.getSelectMaterialPlanScope(ctx, org.toString(), mid.toString());
                if (cacheValue != null) {
                    boolean isMatch = false;
                    for (String v : cacheValue) {
                        String[] parts = v.split("\u0001");
                        Long scope = MRPUtil.convert(parts[0], 0L);
                        if (scope <= 0 || scope.equals(orderPlanScope)) {
                            isMatch = true;
                            break;
                        }
                    }

                    if (isMatch) {
                        deleteIds.add(id);
                    }
                }
            } else {
                deleteIds.add(id);
            }
        }
    }

    protected IMRPClearHistoryDataPlugin clearHistoryDataPlugin = null;
    protected boolean isInitClearPlugin = false;

    protected IMRPClearHistoryDataPlugin getClearHistoryDataPlugin() {

        if (!isInitClearPlugin) {
            this.clearHistoryDataPlugin = (IMRPClearHistoryDataPlugin) ExtPluginUtil.getProxyPlugin(null, IMRPClearHistoryDataPlugin.class,
                "MRP_CLEARHISTORYDATA_EXT", null);
            isInitClearPlugin = true;
        }

        return this.clearHistoryDataPlugin;
    }

    /**
     * 清理 计划订单 扩展插件
     */
    protected QFilter[] getPlanOrderClearFilters(List<QFilter> qFilterList) {

        IMRPClearHistoryDataPlugin clearHistoryDataPlugin = getClearHistoryDataPlugin();
        return clearHistoryDataPlugin == null ? qFilterList.toArray(new QFilter[0]) :
            clearHistoryDataPlugin.getPlanOrderClearFilters(ctx.getMrpSdkEnv(), qFilterList);
    }

    /**
     * 清理 协同计划单 扩展插件
     */
    protected QFilter[] getCollaborativeOrderClearFilters(List<QFilter> qFilterList) {
        IMRPClearHistoryDataPlugin clearHistoryDataPlugin = getClearHistoryDataPlugin();
        return clearHistoryDataPlugin == null ? qFilterList.toArray(new QFilter[0]) :
            clearHistoryDataPlugin.getCollaborativeOrderClearFilters(ctx.getMrpSdkEnv(), qFilterList);
    }

    protected MRPEvent createEvent(int llc) {
        MRPEvent ret = new MRPDataBalanceEvent();
        ret.setMrpContextId(ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_LLC, llc);
        return ret;
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getCalcNetdemands();
    }
}
