/*
 * Builds the kitting-detail calculation work for one MRP run and sends it out as batched events.
 * innerExecute first saves paired before and after snapshot records that share one id. It then
 * caches in the run's distributed store two things: a map from each demand source number to its
 * top-level demand info, and the set of materials that affect planning. Events are then published
 * in four ordered phases: orders referenced by internal supply, demands met through the remaining
 * internal supplies, independent collaborative orders, and all other independent demands. Each
 * phase that publishes adds one sub-step, batches ids by a configured size and waits for
 * responses. Sets are passed forward so later phases skip work already sent.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateMaterialDetail4OrderEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateMaterialDetailEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.mservice.algorithm.IASSCreateMaterialDetailExt;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;

/**
 * @Description 产生齐套明细事件
 */
public class ASSCreateMaterailDetailStep extends AbstractMRPStep {

    private static final Log logger = LogFactory.getLog(ASSCreateMaterailDetailStep.class);
    /**
     * Assigned at the start of innerExecute and read later by calcTopInfoToRedis and buildTopInfo,
     * so it must be set before those run. Every use checks it for null, so the step also runs when
     * the lookup returns no extension.
     */
    private IASSCreateMaterialDetailExt extPlugin;

    public ASSCreateMaterailDetailStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return null;
    }

    @Override
    protected void innerExecute() {
        // This must be the first statement, because calcTopInfoToRedis (called below) already
        // reads extPlugin.
        extPlugin = ExtPluginUtil.getProxyPlugin(null, IASSCreateMaterialDetailExt.class,
                "MRP_ASS_CREATE_MATERAIL_DETAIL_EXT", null);
        // Every query in this class reads from this entity. It switches to mrp_assdetail only when
        // ctx is a KDCloudASSEnv.
        String entity = "mrp_calcdetail";
        if (ctx instanceof KDCloudASSEnv) {
            entity = "mrp_assdetail";
        }
        // 向执行前数据快照实体中插入一条数据
        DynamicObject beforeObj = BusinessDataServiceHelper.newDynamicObject("mrp_materialdetail_before");
        beforeObj.set("billno", ctx.getRunLogNumber());
        beforeObj.set("billstatus", "C");
        beforeObj.set("runlog", ctx.getRunLog());
        SaveServiceHelper.save(new DynamicObject[] { beforeObj });

        // 向执行后数据快照实体中插入一条数据
        DynamicObject afterObject = BusinessDataServiceHelper.newDynamicObject("mrp_materialdetail_after");
        afterObject.set("billno", ctx.getRunLogNumber());
        afterObject.set("billstatus", "C");
        afterObject.set("runlog", ctx.getRunLog());
        // The after record takes the before record's primary key as its own id, so both snapshots
        // share one key. That same value is later passed to every event as KEY_PO_HEAD_ID.
        afterObject.set("id", beforeObj.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { afterObject });

        // 按顶级需求单缓存数据
        calcTopInfoToRedis(entity);
        // 将参与运算物料中受影响计划的物料缓存到redis中
        queryAffectPlanMaterialToRedis();

        // 1.订单的事件
        int subStepIndex = -1;
        // publicEvt4Order fills this set with every internal supply id of the run and removes the
        // ids it dispatched as orders. Only what remains is handed to publishEvt4Stock.
        Set<String> innerSupplyIdSet = new HashSet<>(16);
        // The index starts at -1, so the first sub-step created is 0. Each phase that publishes
        // adds one and returns the new value. A phase that returns early leaves the value
        // unchanged, so there are no gaps in numbering.
        subStepIndex = publicEvt4Order(subStepIndex, entity, beforeObj.getPkValue(), innerSupplyIdSet);
        // 2.计算因库存满足导致的消耗明细，并记录已派发的需求源单号
        Set<String> stockDispatchedReqSrcBillNoSet = new HashSet<>(16);
        // publishEvt4Stock adds every demand source number it dispatches to this set.
        // publishEvt4Independent then excludes those numbers, so no demand is sent twice.
        subStepIndex = publishEvt4Stock(subStepIndex, entity, innerSupplyIdSet, beforeObj.getPkValue(),
                stockDispatchedReqSrcBillNoSet);
        // 3.对独立协同订单计划，计算其消耗明细
        // 拿到所有独立的协同订单的需求源单号
        DataSet collOrderData = getCollOrderData(entity);
        try {
            // When the data set is empty, no sub-step is created for collaborative orders. The
            // finally block still closes the data set if publishing throws.
            if (!collOrderData.isEmpty()) {
                subStepIndex = publishEvt4Coll(subStepIndex, collOrderData, beforeObj.getPkValue());
            }
        } finally {
            collOrderData.close();
        }

        // 4.计算剩余未被计算的独立需求
        publishEvt4Independent(subStepIndex, entity, beforeObj.getPkValue(), stockDispatchedReqSrcBillNoSet);
        // This runs only after the independent phase, whose updateStepLogAftPubEvt call has
        // already passed through ctx.wait4Response.
        ASSCreateMaterialDetailUtil.updateDetailAmount(ctx, lr, false);
    }

    /**
     * Orders are grouped by llc and handled from the highest llc value to the lowest. For example,
     * keys {0, 2, 9999} run as 9999, then 2, then 0. Each non-empty llc gets its own sub-step, and
     * its responses are awaited before the next llc starts. Returns the last sub-step index used.
     */
    private int publicEvt4Order(int subStepIndex, String entity, Object pk, Set<String> innerSupplyIdSet) {
        Map<Integer, Set<String>> orderDataSet = queryOrderIdMap(entity, innerSupplyIdSet);
        if (orderDataSet.isEmpty()) {
            return subStepIndex;
        }
        List<Integer> sortedLlcList = orderDataSet.keySet().stream()
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        // Each batch holds up to this many ids. With 5 ids and a size of 2, the events carry 2, 2
        // and 1 ids. A size of 0 still works, because the size check is true after every add, so
        // each event carries one id.
        int batchSize = (int) ctx.getCfgValue(EnvCfgItem.ASS_MATERIAL_DETAIL_CALC_EVENT_BATCH);
        for (Integer llc : sortedLlcList) {
            Set<String> orderIdSet = orderDataSet.get(llc);
            // queryOrderIdMap can leave an llc key with an empty set after its filtering. Such
            // keys are skipped here and get no sub-step.
            if (orderIdSet == null || orderIdSet.isEmpty()) {
                continue;
            }
            // 已按订单计算的供给不再参与库存计算
            innerSupplyIdSet.removeAll(orderIdSet);
            String subStepDesc = String.format(
                    ResManager.loadKDString("计算第%s层工单齐套数据。", "ASSCreateMaterailDetailStep_3",
                            "mmc-mrp-mservice-controlnode"), llc);
            subStepIndex++;
            lr.createSubStepLog(subStepIndex, subStepDesc, stepIdx);
            long start = System.currentTimeMillis();

            // The list is reused across batches. createOrderEvent turns it into a JSON string at
            // once, so clearing it after runTask does not change events already sent.
            List<String> supplyIdList = new ArrayList<>(batchSize);
            for (String orderId : orderIdSet) {
                supplyIdList.add(orderId);
                if (supplyIdList.size() >= batchSize) {
                    MRPEvent event = createOrderEvent(supplyIdList, subStepIndex, pk);
                    ctx.runTask(event);
                    supplyIdList.clear();
                }
            }

            if (!supplyIdList.isEmpty()) {
                MRPEvent event = createOrderEvent(supplyIdList, subStepIndex, pk);
                ctx.runTask(event);
                supplyIdList.clear();
            }
            // The set size is reported as the event count for this llc sub-step.
            updateStepLogAftPubEvt(subStepIndex, orderIdSet.size(), start);
        }
        return subStepIndex;
    }

    /**
     * Writes the pending count and saves the log before calling ctx.wait4Response. The
     * zero-remaining message, the elapsed minutes and the FINISHED status are written only after
     * that call returns. The count is also added to dataAmount, which sums over all phases of the
     * step.
     */
    private void updateStepLogAftPubEvt(int subStepIndex, int subCount, long start) {
        lr.updateSubStepLog(subStepIndex, "entrydetailmsg", String
                .format(ResManager.loadKDString("剩余计算事件：%s", "ASSCreateMaterailDetailStep_4",
                        "mmc-mrp-mservice-controlnode"), subCount));
        lr.updateSubStepLog(subStepIndex, "entryprocessdata", subCount);
        lr.saveStepLog(false);
        ctx.wait4Response();
        dataAmount += subCount;
        lr.updateSubStepLog(subStepIndex, "entrydetailmsg", ResManager
                .loadKDString("剩余计算事件：0", "ASSCreateMaterailDetailStep_5", "mmc-mrp-mservice-controlnode"));
        // Elapsed milliseconds become fractional minutes. For example, 90000 ms gives 90000 / 1000
        // / 60 = 1.5.
        double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
        lr.updateSubStepLog(subStepIndex, "entryoperatmin", time);
        lr.updateSubStepLog(subStepIndex, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
    }

    /**
     * The order or entry ids are stored as a JSON array string under KEY_MATERIAL_ID, and the
     * snapshot key as a string under KEY_PO_HEAD_ID. Each event carries the sub-step index it
     * reports against.
     */
    private MRPEvent createOrderEvent(List<String> supplyIdList, int subStepIndex, Object pk) {
        MRPEvent event = new ASSCreateMaterialDetail4OrderEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        String supplyIdStr = SerializationUtils.toJsonString(supplyIdList);
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, supplyIdStr);
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, pk.toString());
        event.setRecorder(lr);
        event.setSubStepIdx(subStepIndex);
        return event;
    }

    /**
     * Returns llc mapped to order ids, and as a side effect adds every real internal supply id to
     * allInnerSupplyIdSet. An entry id is used when present, otherwise the bill id. A blank llc
     * counts as 9999, and a non-numeric one throws NumberFormatException. Example: row A has entry
     * E1, llc "2" and internal supply "0"; row B has bill B7, a blank entry, a blank llc and
     * internal supply "E1". This gives {2:{E1}, 9999:{B7}} and a supply set of {E1}. Filtering
     * then leaves {2:{E1}, 9999:{}}.
     */
    private Map<Integer, Set<String>> queryOrderIdMap(String entity, Set<String> allInnerSupplyIdSet) {
        QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        // Every detail query in this class skips rows whose requiring or supplying organization is
        // 0.
        QFilter qf3 = new QFilter("entryentity.requireorg", "!=", 0L);
        QFilter qf4 = new QFilter("entryentity.supplyorg", "!=", 0L);
        DataSet innerSupplyIdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                "entryentity.supplybillid supplybillid, entryentity.supplybillentryid supplybillentryid, entryentity.llc llc, entryentity.innersupplyid innersupplyid",
                new QFilter[] {qf1, qf3, qf4}, null);
        Map<Integer, Set<String>> orderIdMap = new HashMap<>(32);
        for (Row row : innerSupplyIdDataSet) {
            String innerSupplyId = row.getString("innersupplyid");
            String supplyBillId = row.getString("supplybillid");
            String supplyBillEntryId = row.getString("supplybillentryid");
            String llcStr = row.getString("llc");
            llcStr = StringUtils.isBlank(llcStr) ? "9999" : llcStr;
            Integer llc = Integer.valueOf(llcStr);
            Set<String> orderIdSet = orderIdMap.computeIfAbsent(llc, k -> new HashSet<>(512));
            if (StringUtils.isNotBlank(supplyBillEntryId)) {
                orderIdSet.add(supplyBillEntryId);
            } else {
                orderIdSet.add(supplyBillId);
            }
            // 收集所有的内部满足值
            if (StringUtils.isNotBlank(innerSupplyId) && !"0".equals(innerSupplyId)) {
                allInnerSupplyIdSet.add(innerSupplyId);
            }
        }
        // 只保留被内部满足引用的订单
        for (Map.Entry<Integer, Set<String>> entry : orderIdMap.entrySet()) {
            Iterator<String> iter = entry.getValue().iterator();
            while (iter.hasNext()) {
                if (!allInnerSupplyIdSet.contains(iter.next())) {
                    iter.remove();
                }
            }
        }
        return orderIdMap;
    }

    /**
     * Always creates a sub-step, even when nothing is found, and then waits and logs with a count
     * of 0. Demand source numbers already held under childReqSrcNo in the store, or already sent
     * by the stock phase, are excluded. Each remaining distinct, non-blank number is sent in
     * batches.
     */
    private void publishEvt4Independent(int subStepIndex, String entity, Object pk,
            Set<String> stockDispatchedReqSrcBillNoSet) {
        int subCount = 0;
        long start = System.currentTimeMillis();
        subStepIndex++;
        lr.createSubStepLog(subStepIndex,
                ResManager.loadKDString("计算独立需求", "ASSCreateMaterailDetailStep_6", "mmc-mrp-mservice-controlnode"),
                stepIdx);
        // 先拿到缓存中本次所有的子需求源单号
        Set<String> stockChildReqSrcNos = new HashSet<>(16);
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        // Each map value is a set of numbers. All of them are merged into one exclusion set, and
        // empty sets are skipped.
        Map<String, Set<String>> cacheChildReqSrcNo = dStore.mapGetAll("childReqSrcNo");
        for (Set<String> set : cacheChildReqSrcNo.values()) {
            if (!set.isEmpty()) {
                stockChildReqSrcNos.addAll(set);
            }
        }
        // 同时剔除库存计算中已派发的需求源单号
        if (stockDispatchedReqSrcBillNoSet != null && !stockDispatchedReqSrcBillNoSet.isEmpty()) {
            stockChildReqSrcNos.addAll(stockDispatchedReqSrcBillNoSet);
        }
        // 查询没有内部供给引用的消耗明细
        QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        // This matches rows with no internal supply reference, using the same "0" or blank
        // convention that queryOrderIdMap uses.
        QFilter qf2 = new QFilter("entryentity.innersupplyid", "in", new String[] {"0", ""});
        // 不包括协同计划单的需求
        QFilter qf3 = new QFilter("entryentity.demandbillf7", "!=", "mrp_collaborativeorder");
        // 去除已计算过的需求源单
        QFilter qf4 = new QFilter("entryentity.reqsourcebillno", "not in", stockChildReqSrcNos);
        QFilter qf5 = new QFilter("entryentity.requireorg", "!=", 0L);
        QFilter qf6 = new QFilter("entryentity.supplyorg", "!=", 0L);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                "entryentity.reqsourcebillno reqsourcebillno", new QFilter[] {qf1, qf2, qf3, qf4, qf5, qf6}, null);
        // Makes each source number appear once, so it lands in only one event.
        dataSet = dataSet.distinct();
        int batchSize = (int) ctx.getCfgValue(EnvCfgItem.ASS_MATERIAL_DETAIL_CALC_EVENT_BATCH);
        List<String> reqSourceBillNoList = new ArrayList<>(batchSize);
        for (Row row : dataSet) {
            String reqSourceBillNo = row.getString("reqsourcebillno");
            if (StringUtils.isBlank(reqSourceBillNo)) {
                continue;
            }
            reqSourceBillNoList.add(reqSourceBillNo);
            subCount++;
            if (reqSourceBillNoList.size() >= batchSize) {
                MRPEvent event = createEvent(reqSourceBillNoList, pk, subStepIndex);
                ctx.runTask(event);
                reqSourceBillNoList.clear();
            }
        }
        if (!reqSourceBillNoList.isEmpty()) {
            MRPEvent event = createEvent(reqSourceBillNoList, pk, subStepIndex);
            ctx.runTask(event);
            reqSourceBillNoList.clear();
        }
        updateStepLogAftPubEvt(subStepIndex, subCount, start);
    }

    /**
     * Reads the data set given by innerExecute without closing it; the caller closes it. Each
     * non-blank number goes into a batch of the configured size, and the call waits for responses
     * before returning the new sub-step index.
     */
    private int publishEvt4Coll(int subStepIndex, DataSet dataSet, Object pk) {
        int subCount = 0;
        long start = System.currentTimeMillis();
        subStepIndex++;
        lr.createSubStepLog(subStepIndex,
                ResManager.loadKDString("计算作为独立需求的协同计划单", "ASSCreateMaterailDetailStep_7", "mmc-mrp-mservice-controlnode"),
                stepIdx);
        // 封装任务清单
        int batchSize = (int) ctx.getCfgValue(EnvCfgItem.ASS_MATERIAL_DETAIL_CALC_EVENT_BATCH);
        List<String> reqSourceBillNoList = new ArrayList<>(batchSize);
        for (Row row : dataSet) {
            String reqSourceBillNo = row.getString("reqsourcebillno");
            if (StringUtils.isBlank(reqSourceBillNo)) {
                continue;
            }
            reqSourceBillNoList.add(reqSourceBillNo);
            subCount++;
            if (reqSourceBillNoList.size() >= batchSize) {
                MRPEvent event = createEvent(reqSourceBillNoList, pk, subStepIndex);
                ctx.runTask(event);
                reqSourceBillNoList.clear();
            }
        }
        if (!reqSourceBillNoList.isEmpty()) {
            MRPEvent event = createEvent(reqSourceBillNoList, pk, subStepIndex);
            ctx.runTask(event);
            reqSourceBillNoList.clear();
        }
        updateStepLogAftPubEvt(subStepIndex, subCount, start);
        return subStepIndex;
    }

    /**
     * Sends the demands whose internal supply was not matched by any order. Returns without
     * creating a sub-step when the supply set is empty or no query ran. Every number dispatched is
     * also recorded in stockDispatchedReqSrcBillNoSet for the independent phase.
     */
    private int publishEvt4Stock(int subStepIndex, String entity, Set<String> innerSupplyIdSet, Object pk,
            Set<String> stockDispatchedReqSrcBillNoSet) {
        if (innerSupplyIdSet == null || innerSupplyIdSet.isEmpty()) {
            return subStepIndex;
        }
        // Supply ids go into the IN filter at most 2000 at a time. For example, 4500 ids run three
        // queries of 2000, 2000 and 500, and their results are joined by union.
        int queryBatchSize = 2000;
        List<String> batchSupplyIdList = new ArrayList<>(queryBatchSize);
        DataSet dataSet = null;
        for (String supplyId : innerSupplyIdSet) {
            batchSupplyIdList.add(supplyId);
            if (batchSupplyIdList.size() >= queryBatchSize) {
                QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
                QFilter qf2 = new QFilter("entryentity.innersupplyid", "in", batchSupplyIdList);
                QFilter qf3 = new QFilter("entryentity.requireorg", "!=", 0L);
                QFilter qf4 = new QFilter("entryentity.supplyorg", "!=", 0L);
                DataSet batchDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                        "entryentity.reqsourcebillno reqsourcebillno", new QFilter[] {qf1, qf2, qf3, qf4}, null);
                if (dataSet == null) {
                    dataSet = batchDataSet;
                } else {
                    dataSet = dataSet.union(batchDataSet);
                }
                batchSupplyIdList.clear();
            }
        }
        // This handles the last partial chunk. When the set size is an exact multiple of 2000, the
        // list is empty here and no extra query runs.
        if (!batchSupplyIdList.isEmpty()) {
            QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
            QFilter qf2 = new QFilter("entryentity.innersupplyid", "in", batchSupplyIdList);
            QFilter qf3 = new QFilter("entryentity.requireorg", "!=", 0L);
            QFilter qf4 = new QFilter("entryentity.supplyorg", "!=", 0L);
            DataSet batchDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                    "entryentity.reqsourcebillno reqsourcebillno", new QFilter[] {qf1, qf2, qf3, qf4}, null);
            if (dataSet == null) {
                dataSet = batchDataSet;
            } else {
                dataSet = dataSet.union(batchDataSet);
            }
            batchSupplyIdList.clear();
        }
        if (dataSet == null) {
            return subStepIndex;
        }
        // One number can appear in several chunks, so duplicates are removed before batching into
        // events.
        dataSet = dataSet.distinct();
        int subCount = 0;
        long start = System.currentTimeMillis();
        subStepIndex++;
        lr.createSubStepLog(subStepIndex,
                ResManager.loadKDString("计算未匹配到工单的组件清单", "ASSCreateMaterailDetailStep_8", "mmc-mrp-mservice-controlnode"),
                stepIdx);
        // 封装任务清单
        int batchSize = (int) ctx.getCfgValue(EnvCfgItem.ASS_MATERIAL_DETAIL_CALC_EVENT_BATCH);
        List<String> reqSourceBillNoList = new ArrayList<>(batchSize);
        for (Row row : dataSet) {
            String reqSourceBillNo = row.getString("reqsourcebillno");
            if (StringUtils.isBlank(reqSourceBillNo)) {
                continue;
            }
            reqSourceBillNoList.add(reqSourceBillNo);
            // A number is recorded before the batch is sent, so the set covers everything this
            // phase dispatched, including the final partial batch.
            stockDispatchedReqSrcBillNoSet.add(reqSourceBillNo);
            subCount++;
            if (reqSourceBillNoList.size() >= batchSize) {
                MRPEvent event = createEvent(reqSourceBillNoList, pk, subStepIndex);
                ctx.runTask(event);
                reqSourceBillNoList.clear();
            }
        }
        if (!reqSourceBillNoList.isEmpty()) {
            MRPEvent event = createEvent(reqSourceBillNoList, pk, subStepIndex);
            ctx.runTask(event);
            reqSourceBillNoList.clear();
        }
        updateStepLogAftPubEvt(subStepIndex, subCount, start);
        return subStepIndex;
    }

    /**
     * 缓存参与运算物料中影响计划的物料
     */
    private void queryAffectPlanMaterialToRedis() {
        // The materials to check are the union of every llc set and the required materials.
        // Required ones that appear in no llc set are added after the llc loop. Ids are parsed
        // with Long.valueOf, so a non-numeric id throws.
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        Set<String> allReqIds = new HashSet<>(ctx.bomDatas().getRequireMaterials());
        Set<String> calMaterialIds = new HashSet<>(allReqIds.size());
        for (Set<String> materialIds : llc2m) {
            calMaterialIds.addAll(materialIds);
            allReqIds.removeAll(materialIds);
        }
        if (!allReqIds.isEmpty()) {
            calMaterialIds.addAll(allReqIds);
        }
        Set<Long> affectPlanMaterials = new HashSet<>(calMaterialIds.size());
        // 每次查询5000个
        int batchSize = 5000;
        List<String> materialIdList = new ArrayList<>(calMaterialIds);
        // Queries run in slices of 5000. For example, 12000 ids are sliced into [0,5000),
        // [5000,10000) and [10000,12000), and the last slice is cut to the list size.
        for (int i = 0; i < materialIdList.size(); i += batchSize) {
            int end = i + batchSize;
            if (end > materialIdList.size()) {
                end = materialIdList.size();
            }
            List<Long> batchMaterialIds = materialIdList.subList(i, end)
                    .stream().map(Long::valueOf)
                    .collect(Collectors.toList());
            Set<Long> batchAffectPlanMaterials = queryBatchAffectPlanMaterial(batchMaterialIds);
            affectPlanMaterials.addAll(batchAffectPlanMaterials);
        }
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        // The result is stored as a Set of Long under affect_plan_materials in this run's store.
        // An empty set is stored when no material matches.
        dStore.set("affect_plan_materials", affectPlanMaterials);
    }

    /**
     * A material is returned when it has isuseauxpty set and an auxptyentry row with isaffectplan
     * true. The data set is closed by try-with-resources even if reading fails.
     */
    private Set<Long> queryBatchAffectPlanMaterial(List<Long> batchMaterialIds) {
        Set<Long> result = new HashSet<>(batchMaterialIds.size());
        QFilter[] filters = new QFilter[] {
                new QFilter("id", "in", batchMaterialIds),
                new QFilter("isuseauxpty", "=", Boolean.TRUE),
                new QFilter("auxptyentry.isaffectplan", "=", Boolean.TRUE)
        };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id",
                filters, null)) {
            for (Row row : dataSet) {
                Long materialId = row.getLong("id");
                result.add(materialId);
            }
        }
        return result;
    }

    /**
     * Maps every demand source number of the run to the info of its top-level demand and stores
     * the map under TOP_INFO. Rows are indexed by their supply adjust number and their PTO depend
     * number. Starting from each adjust or depend number, the walk follows links upward until it
     * reaches a row with both depend and adjust numbers blank, or a number already resolved. It
     * goes through the supplying row when a demand is a collaborative order.
     */
    private void calcTopInfoToRedis(String entity) {
        QFilter[] filters = new QFilter[] {
                new QFilter("caculatelog", "=", ctx.getRunLogNumber()),
                new QFilter("entryentity.requireorg", "!=", 0L),
                new QFilter("entryentity.supplyorg", "!=", 0L)
        };
        List<String> selectFields = new ArrayList<>(20);
        selectFields.add("entryentity.adjustsourcebillno adjustsourcebillno");
        selectFields.add("entryentity.supplyadjustsourcebillno supplyadjustsourcebillno");
        selectFields.add("entryentity.ptodependsourceno ptodependsourceno");
        selectFields.add("entryentity.dependsourceno dependsourceno");
        selectFields.add("entryentity.demandbillf7 demandbillf7");
        selectFields.add("entryentity.billid billid");
        selectFields.add("entryentity.supplysourceentity supplysourceentity");
        selectFields.add("entryentity.supplybillf7 supplybillf7");
        selectFields.add("entryentity.supplybillid supplybillid");
        selectFields.add("entryentity.requireorg requireorg");
        selectFields.add("entryentity.material material");
        selectFields.add("entryentity.demanddate demanddate");
        // Extension fields are added to the select list, and they are later read from each row by
        // name.
        if (extPlugin != null) {
            Set<String> extQueryFields = extPlugin.getExtQueryMrpDetailFields(ctx);
            if (extQueryFields != null && !extQueryFields.isEmpty()) {
                selectFields.addAll(extQueryFields);
            }
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                String.join(",", selectFields), filters, null);
        // 需求源单号集合
        Set<String> noSet = new HashSet<>(512);
        // 供给调整源单号/PTO依赖源单号 -> 消耗明细项
        Map<String, JSONObject> jsonMap = new HashMap<>(512);
        // 协同计划单ID-> 消耗明细项
        Map<String, JSONObject> collMap = new HashMap<>(512);
        for (Row row : dataSet) {
            String adjustSourceBillNo = row.getString("adjustsourcebillno");
            String supplyAdjustSourceBillNo = row.getString("supplyadjustsourcebillno");
            String ptoDependSourceNo = row.getString("ptodependsourceno");
            String dependSourceNo = row.getString("dependsourceno");
            String demandBillF7 = row.getString("demandbillf7");
            String billId = row.getString("billid");
            String supplySourceEntity = row.getString("supplysourceentity");
            String supplyBillF7 = row.getString("supplybillf7");
            String supplyBillId = row.getString("supplybillid");
            Long requireOrgId = row.getLong("requireorg");
            Long materialId = row.getLong("material");
            Date demandDate = row.getDate("demanddate");

            if (StringUtils.isNotBlank(adjustSourceBillNo)) {
                noSet.add(adjustSourceBillNo);
            }
            if (StringUtils.isNotBlank(dependSourceNo)) {
                noSet.add(dependSourceNo);
            }
            JSONObject json = new JSONObject();
            json.put("adjustsourcebillno", adjustSourceBillNo);
            json.put("supplyadjustsourcebillno", supplyAdjustSourceBillNo);
            json.put("ptodependsourceno", ptoDependSourceNo);
            json.put("dependsourceno", dependSourceNo);
            json.put("demandbillf7", demandBillF7);
            json.put("billid", billId);
            json.put("requireorg", requireOrgId);
            json.put("material", materialId);
            json.put("demanddate", demandDate);
            if (extPlugin != null) {
                List<Object[]> extTopInfoFields = extPlugin.getExtTopInfoFields(ctx);
                if (extTopInfoFields != null && !extTopInfoFields.isEmpty()) {
                    for (Object[] extField : extTopInfoFields) {
                        // Element 0 of each extension entry is used as both the row column name
                        // and the JSON key. buildTopInfo later reads the value back under the same
                        // key.
                        json.put((String)extField[0], row.get((String)extField[0]));
                    }
                }
            }
            // One row can be stored under two keys. When several rows share a key, the last row
            // read wins.
            if (StringUtils.isNotBlank(supplyAdjustSourceBillNo)) {
                jsonMap.put(supplyAdjustSourceBillNo, json);
            }
            if (StringUtils.isNotBlank(ptoDependSourceNo)) {
                jsonMap.put(ptoDependSourceNo, json);
            }
            // supplysourceentity takes priority, and supplybillf7 is used only when it is blank.
            // Only collaborative order supplies enter collMap, keyed by their supply bill id.
            String supplyType = StringUtils.isNotBlank(supplySourceEntity) ? supplySourceEntity : supplyBillF7;
            if ("mrp_collaborativeorder".equals(supplyType)) {
                collMap.put(supplyBillId, json);
            }
        }
        // 根据上面的两个Map，缓存top的相关数据
        Map<String, Map<String, Object>> cacheMap = new HashMap<>(512);
        for (String no : noSet) {
            // A number already resolved by an earlier walk is skipped.
            if (cacheMap.containsKey(no)) {
                continue;
            }
            String loopNo = no;
            // 把所有经历过的需求源单号都缓存
            Set<String> batchNoSet = new HashSet<>(16);
            batchNoSet.add(loopNo);
            // If a number is not a key in jsonMap, the loop never runs or ends without caching
            // anything, so that number and every number gathered on the way get no top info.
            // Example: D3's row depends on D2, and D2's row has both links blank. Then D3 and D2
            // both map to the info built from D2's row.
            while (jsonMap.containsKey(loopNo)) {
                JSONObject json = jsonMap.get(loopNo);
                String dependSourceNo = json.getString("dependsourceno");
                String adjustSourceBillNo = json.getString("adjustsourcebillno");
                String demandBillF7 = json.getString("demandbillf7");
                loopNo = StringUtils.isNotBlank(dependSourceNo) ? dependSourceNo : adjustSourceBillNo;
                // When the demand is a collaborative order with a known supplying row, the walk
                // moves to that row and takes its depend or adjust number as the next number.
                if ("mrp_collaborativeorder".equals(demandBillF7)) {
                    String billId = json.getString("billid");
                    if (collMap.containsKey(billId)) {
                        json = collMap.get(billId);
                        dependSourceNo = json.getString("dependsourceno");
                        adjustSourceBillNo = json.getString("adjustsourcebillno");
                        loopNo = StringUtils.isNotBlank(dependSourceNo) ? dependSourceNo : adjustSourceBillNo;
                    }
                }
                // The top test uses the links of whichever row json now holds, so after a
                // collaborative jump it is the supplying row that must have no further link.
                if (StringUtils.isBlank(dependSourceNo) && StringUtils.isBlank(adjustSourceBillNo)) {
                    // 找到最顶层
                    Map<String, Object> topInfo = buildTopInfo(json);
                    batchNoSet.forEach(key -> cacheMap.put(key, topInfo));
                    break;
                } else if (cacheMap.containsKey(loopNo)) {
                    Map<String, Object> topInfo = cacheMap.get(loopNo);
                    batchNoSet.forEach(key -> cacheMap.put(key, topInfo));
                    break;
                } else {
                    // 缓存上一个需求单
                    batchNoSet.add(loopNo);
                }
            }
        }
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        dStore.mapMSet("TOP_INFO", cacheMap);
    }

    /**
     * Copies organization, material and demand date from the top row, plus any extension fields
     * under the same keys used in calcTopInfoToRedis.
     */
    private Map<String, Object> buildTopInfo(JSONObject json) {
        Map<String, Object> topInfo = new HashMap<>(16);
        topInfo.put("requireorg", json.getLong("requireorg"));
        topInfo.put("material", json.getLong("material"));
        topInfo.put("demanddate", json.getDate("demanddate"));
        if (extPlugin != null) {
            List<Object[]> extTopInfoFields = extPlugin.getExtTopInfoFields(ctx);
            if (extTopInfoFields != null && !extTopInfoFields.isEmpty()) {
                for (Object[] extField : extTopInfoFields) {
                    topInfo.put((String)extField[0], json.get((String)extField[0]));
                }
            }
        }
        return topInfo;
    }

    /**
     * Finds collaborative order demands that no row supplies. It runs three queries. The first
     * collects the bill ids of collaborative demands, the second finds which of those ids appear
     * as a supply bill id, and the third returns the distinct source numbers of collaborative
     * demands not in that supplied set. Example: if the ids are {C1, C2} and only C1 is supplied,
     * the result holds C2's source numbers.
     */
    private DataSet getCollOrderData(String entity) {
        QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        QFilter qf2 = new QFilter("entryentity.demandbillf7", "=", "mrp_collaborativeorder");
        QFilter qf3 = new QFilter("entryentity.requireorg", "!=", 0L);
        QFilter qf4 = new QFilter("entryentity.supplyorg", "!=", 0L);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "entryentity.billid billid",
                new QFilter[] {qf1, qf2, qf3, qf4}, null);
        Set<String> collIdSet = new HashSet<>(16);
        for (Row row : dataSet) {
            String billId = row.getString("billid");
            collIdSet.add(billId);
        }
        QFilter qf5 = new QFilter("entryentity.supplybillid", "in", collIdSet);
        // 查询被供给引用的协同订单计划ID
        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "entryentity.supplybillid supplybillid",
                new QFilter[] {qf1, qf3, qf4, qf5}, null);
        Set<String> supCollIdSet = new HashSet<>(collIdSet.size());
        for (Row row : dataSet) {
            String supplyBillId = row.getString("supplybillid");
            supCollIdSet.add(supplyBillId);
        }
        // 去除被供给引用过的协同计划单的，剩余的就是独立的协同订单计划单
        QFilter qf6 = new QFilter("entryentity.billid", "not in", supCollIdSet);
        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                "entryentity.reqsourcebillno reqsourcebillno", new QFilter[] {qf1, qf2, qf3, qf4, qf6}, null);
        return dataSet.distinct();
    }

    /**
     * Works like createOrderEvent, but builds an ASSCreateMaterialDetailEvent that carries demand
     * source numbers instead of order ids, under the same keys.
     */
    private MRPEvent createEvent(List<String> reqSourceBillNoList, Object pk, int subStepIndex) {
        MRPEvent event = new ASSCreateMaterialDetailEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(reqSourceBillNoList));
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, pk.toString());
        event.setRecorder(lr);
        event.setSubStepIdx(subStepIndex);
        return event;
    }

}
