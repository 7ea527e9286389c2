/*
 * Converts work-in-progress supply into requirements for the CPS plan, then loads the matching
 * requirement data. It publishes one CPSWIPSupply2RequireEvent per material row for every enabled
 * supply data source whose source bill is one of five order entities, and groups the event ids by
 * source bill. After waiting for all responses and reporting metrics, it loads requirement data
 * for each CPS resource register found in the custom params. That data is filtered by order or
 * entry ids, which come either from the selected bills or from the per-event results in cache.
 * Each load adds its register id to the plan's enabled requires and writes a sub-step log entry.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.CPSWIPSupply2RequireEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.CPSUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 在制供应转需求，并加载对应的需求数据
 */
public class CPSWIPSupply2Require extends AbstractMRPStep {

    public CPSWIPSupply2Require(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSupply2Require();
    }

    @Override
    public void innerExecute() {
        long t1 = System.currentTimeMillis();
        // 没有在制供应转需求时直接跳过此环节
        PlanModel planModel = ctx.getService(PlanModel.class);
        // With no WIP-supply-to-require configuration the step does nothing and publishes no
        // events.
        if (planModel.getWipSupply2Require().isEmpty()){
            return;
        }

        IMRPEventManager manager = ctx.getService(IMRPEventManager.class);
        String selectBillSize = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        // A missing size value counts as not a selected-bill plan; the cached value is a number in
        // text form, and only values above zero count.
        boolean isSelectBillPlan = selectBillSize != null && Integer.parseInt(selectBillSize) > 0;
        // 按来源单据分发事件，并记录各单据的事件id
        Map<String, Set<String>> eventIds = new HashMap<>(16);
        // Enabled supply ids are held as strings and converted to Long for the in filter.
        Set<Long> enabledSupplyIds = planModel.getEnabledSupplys().stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection dataSources = QueryServiceHelper.query("mrp_resource_dataconfig","id,name,number,billfieldtransfer.srcbill srcbill",
                new QFilter[]{new QFilter("id","in", enabledSupplyIds)});
        List<String> supplyBills = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder", "pm_om_purorderbill", "prop_mftorder");

        // Maps each source bill to the number of material rows published for it. A later data
        // source with the same source bill overwrites the earlier count.
        Map<String,Integer> orderToReqMatMap = new HashMap<>(dataSources.size());
        for (DynamicObject obj:dataSources){
            if (supplyBills.contains(obj.getString("srcbill"))){
                // 获取此供应数据源的事件id
                String id = obj.getString("id");
                // The cached event id of this data source is combined with its id to form the key
                // of a JSON array of material ids.
                String eventid = MRPCacheManager.getInst().getData(ctx, id);
                // 获取并发的批次依赖的物料计划行
                List<String> list = JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey(eventid, id)), String.class);
                for (String materialID: list) {
                    MRPEvent evt = createEvent(materialID, isSelectBillPlan, obj.getString("srcbill"));
                    // These event ids, grouped by source bill, are what loadRequireData reads for
                    // the non-selected-bill path.
                    Set<String> set = eventIds.computeIfAbsent(obj.getString("srcbill"), k->new HashSet<>());
                    set.add(evt.getEventId());
                    manager.publishCalcEvent(evt);
                }
                orderToReqMatMap.put(obj.getString("srcbill"),list.size());
            }
        }

        // Waits for every published event before loadRequireData reads the per-event order entry
        // ids from cache.
        manager.wait4Response();
        long t2 = System.currentTimeMillis();
        Map<String,Object> bizMetricsDetail = new HashMap<>(8);
        int totalEventCount = 0;
        // Example: 3 materials for pom_mftorder and 2 for mrp_planorder give totalEventCount 5.
        for (Integer cnt:orderToReqMatMap.values() ){
            totalEventCount+=cnt;
        }
        bizMetricsDetail.put("isSelectBillPlan",String.valueOf(isSelectBillPlan));
        bizMetricsDetail.put("orderToReqMatMap",orderToReqMatMap.toString());
        bizMetricsDetail.put("totalEventCount",String.valueOf(totalEventCount));
        CPSUtil.bizMetrics(ctx,getClass().getName(),"OrderToRequire", String.valueOf(totalEventCount),t2-t1, bizMetricsDetail);

        long t3 = System.currentTimeMillis();
        // 加载对应的资源数据到指定的存储中
        Map<String,String> loadedStockRequireRowCounts = new HashMap<>(8);
        // idx is the sub-step log index and rises only for registers that are present. For
        // example, if only the om_mftstock and mrp_planorder registers exist, they get 0 and 1.
        int idx = 0;
        if (ctx.getCustomParams("cps_resourceregister_pom_mftstock") != null){
            String regId = ctx.getCustomParams("cps_resourceregister_pom_mftstock");
            // Each register is paired with the order entity whose events produced its ids; only
            // mrp_planorder filters on id, while the others filter on orderentryid.
            loadRequireData(isSelectBillPlan, eventIds, "orderentryid", "pom_mftorder", regId, idx);
            loadedStockRequireRowCounts.put("pom_mftstock",getRowCount(regId));
            idx++;
        }
        if (ctx.getCustomParams("cps_resourceregister_om_mftstock") != null){
            String regId = ctx.getCustomParams("cps_resourceregister_om_mftstock");
            loadRequireData(isSelectBillPlan, eventIds, "orderentryid", "om_mftorder", regId, idx);
            loadedStockRequireRowCounts.put("om_mftstock",getRowCount(regId));
            idx++;
        }
        if (ctx.getCustomParams("cps_resourceregister_mrp_planorder") != null){
            String regId = ctx.getCustomParams("cps_resourceregister_mrp_planorder");
            loadRequireData(isSelectBillPlan, eventIds, "id", "mrp_planorder", regId, idx);
            loadedStockRequireRowCounts.put("mrp_planorder",getRowCount(regId));
            idx++;
        }
        if (ctx.getCustomParams("cps_resourceregister_om_componentlist") != null){
            String regId = ctx.getCustomParams("cps_resourceregister_om_componentlist");
            loadRequireData(isSelectBillPlan, eventIds, "orderentryid", "pm_om_purorderbill", regId, idx);
            loadedStockRequireRowCounts.put("om_componentlist",getRowCount(regId));
            idx++;
        }
        if (ctx.getCustomParams("cps_resourceregister_prop_mftstock") != null){
            String regId = ctx.getCustomParams("cps_resourceregister_prop_mftstock");
            loadRequireData(isSelectBillPlan, eventIds, "orderentryid", "prop_mftorder", regId, idx);
            loadedStockRequireRowCounts.put("prop_mftstock",getRowCount(regId));
            idx++;
        }
        long t4 = System.currentTimeMillis();
        Map<String,Object> reqDataDetail =  new HashMap<>(8);
        int totalLoadedRows = 0;
        // Row counts come back as strings, and a missing count is "0", so the sum never sees null.
        for (String rowCount:loadedStockRequireRowCounts.values()){
            totalLoadedRows+=Integer.parseInt(rowCount);
        }
        reqDataDetail.put("isSelectBillPlan",String.valueOf(isSelectBillPlan));
        reqDataDetail.put("loadedRowCounts",loadedStockRequireRowCounts.toString());
        CPSUtil.bizMetrics(ctx,getClass().getName(),"LoadStockRequireData", String.valueOf(totalLoadedRows),t4-t3, reqDataDetail);
    }

    /**
     * Reads the cached row count of a query model, defaulting to "0".
     */
    private String getRowCount(String registerId) {
        String rc = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(registerId));
        return rc == null? "0" : rc;
    }

    /**
     * Collects parent ids, builds an in filter on field, and runs the requirement query resolver
     * in the current thread for one register. The sub-step log at position idx is written before
     * the query and updated after it.
     */
    private void loadRequireData(boolean isSelectBillPlan, Map<String, Set<String>> eventIds, String field, String parentEntity,String registerId, int idx) {
        Set<Object> parentIds = new HashSet<>(eventIds.size());
        // Selected bills are used only when the plan is a selected-bill plan and the context's CPS
        // type is "A"; this path assumes ctx is a KDCloudCPSEnv.
        if (isSelectBillPlan && "A".equals(((KDCloudCPSEnv) ctx).getCPSType())){
            // Each value in the selectbills map is a JSON array of rows. Planned orders take their
            // id from column 0 and other entities from column 1; values that do not convert become
            // 0.
            Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");
            for (String value : selectBills.values()){
                List<Object[]> list = JSON.parseArray(value, Object[].class);
                for(Object[] obj: list){
                    // 对于计划订单，添加billid
                    if ("mrp_planorder".equals(parentEntity)){
                        Long billEntryId = MRPUtil.convert(obj[0], 0L);
                        parentIds.add(billEntryId);
                    }else {
                        Long billEntryId = MRPUtil.convert(obj[1], 0L);
                        parentIds.add(billEntryId);
                    }

                }
            }
        }else {
            // Otherwise the filter ids are the union of the order entry ids cached for each event
            // published for this entity. An entity with no events yields an empty in filter.
            Set<String> entityEventIds = eventIds.getOrDefault(parentEntity, new HashSet<>());
            // 根据每个事件id 去缓存中拿出对应的数据
            for (String eventId : entityEventIds) {
                String orderIds = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(eventId));
                // 无数据则跳过
                if (orderIds == null) {
                    continue;
                }
                parentIds.addAll(JSON.parseArray(orderIds, Object.class));
            }
        }

        // 提取出对应订单行作为过滤条件 构造 [] in () 的查询条件
        QFilter qf = new QFilter(field, "in", parentIds);
        PlanModel planModel = ctx.getService(PlanModel.class);

        // 将此数据源加入需求列表
        planModel.getEnabledRequires().add(registerId);
        DynamicObject dataSourceObj = QueryServiceHelper.queryOne("mrp_resource_dataconfig","id,name,number,billfieldtransfer.srcbill srcbill",
                new QFilter[]{new QFilter("id","=",Long.valueOf(registerId))});
        String number = dataSourceObj.getString("number");
        String name = dataSourceObj.getString("name");
        // A null name is shown as an empty string in the tip.
        String tip = String.format(ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据", "CPSWIPSupply2Require_0", "mmc-mrp-mservice-controlnode", new Object[0]), name == null? "" : name , number);
        // 记录子步骤进度日志
        lr.createSubStepLog(idx, tip, lr.getLogIdx());
        lr.saveStepLog(false);

        // 构造执行解析器 查询数据
        MRPRequireDataQueryResolver resolver = new MRPRequireDataQueryResolver();
        // The event carries the data source id, the sub-step index, a fresh log recorder and the
        // serialized id filter to the resolver.
        MRPEvent event = new MRPDataFetchEvent4Require();
        String id = dataSourceObj.getString("id");
        event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
        event.setSubStepIdx(idx);
        event.setRecorder(ctx.createLogRecorder());
        event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qf.toSerializedString());
        resolver.execute(event, ctx);
        // 后处理 写入日志耗时
        String rc = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(id));
        String endTs = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(id));
        lr.updateSubStepLog(idx, "entrydetailmsg", String.format(ResManager.loadKDString("获取数据行数：%s", "CPSWIPSupply2Require_1", "mmc-mrp-mservice-controlnode", new Object[0]), rc == null ? 0 : rc));
        lr.updateSubStepLog(idx, "entryoperatmin", endTs);
        lr.updateSubStepLog(idx, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
        lr.saveStepLog(false);
    }

    /**
     * Builds the event for one material; the resolver class name is passed as a parameter,
     * together with the selected-bill flag and the source entity.
     */
    private MRPEvent createEvent(String materialID, boolean isSelectBillPlan, String entity) {
        MRPEvent ret = new CPSWIPSupply2RequireEvent();
        ret.setMrpContextId(ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialID);
        ret.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, CPSWIPSupply2RequireResolver.class.getName());
        ret.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, isSelectBillPlan);
        ret.setParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER, entity);
        return ret;
    }

}
