/*
 * Restores the recalculated detail of a source run number from its pre-recalculation copy. First
 * it deletes the existing after-recalculation sub-entry and entry rows in batches of 5000 entry
 * ids, under a sharding hint on the head id. Next it reads the field aliases of the before
 * entity's entry and sub-entry from metadata. It then publishes batches of before-entry ids as
 * restore events, each carrying those field lists, the shard flag and the head id, and waits for
 * all of them to finish. The delete stage completes before any restore event is sent, so cleanup
 * cannot touch restored rows.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSRestoreReCalcDetailEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.ASSUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class ASSRestoreReCalcDetailStep extends AbstractMRPStep {
    private static final Log logger = LogFactory.getLog(ASSRestoreReCalcDetailStep.class);
    /**
     * Used for both the delete batches and the restore event batches.
     */
    private final static int BATCH_SIZE = 5000;

    public ASSRestoreReCalcDetailStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        // Outside a KDCloudASSEnv context the step does nothing, so neither stage runs.
        if(!(ctx instanceof KDCloudASSEnv)){
            return;
        }
        KDCloudASSEnv assCtx = (KDCloudASSEnv)ctx;
        String srcRunLogNumber = assCtx.getSrcRunLogNumber();

        // Used both for the sharding hint on the deletes and as a parameter of every restore
        // event.
        long detailId = ASSUtil.getMatDetailAftHeadIdFromCache(ctx);
        // 提示开始清理历史数据
        lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("开始清理历史数据",
                "ASSRestoreReCalcDetailStep_1", "mmc-mrp-mservice-controlnode"));
        lr.saveStepLog(false);
        long time1 = System.currentTimeMillis();

        // 1.清理重算后供需明细的分录及子分录数据
        QFilter[] filters = new QFilter[] {new QFilter("billno", "=", srcRunLogNumber)};
        // 待清理的分录id
        List<Object> batchEntryIdList = new ArrayList<>(BATCH_SIZE);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "mrp_materialdetail_after",
                "entryentity.id entryid",
                filters,
                null);
        // 清理数据时，按单据头id指定分片
        try(ShardingHintContext hintCtx = ShardingHintContext.createAndSet("t_mrp_materialdetailaf",
                new HintCondition[]{new HintCondition("fid", FilterType.eq, detailId)}); dataSet) {
            for(Row row : dataSet){
                Long entryId = MRPUtil.convert(row.getLong("entryid"), 0L);
                batchEntryIdList.add(entryId);
                // With 12,000 entry ids, deletes run for 5000, 5000 and then 2000 ids.
                if(batchEntryIdList.size() >= BATCH_SIZE){
                    clearData(batchEntryIdList);
                    batchEntryIdList.clear();
                }
            }
            if(!batchEntryIdList.isEmpty()){
                clearData(batchEntryIdList);
                batchEntryIdList.clear();
            }
        }

        long time2 = System.currentTimeMillis();
        logger.info("ASS-restoreData/原运算号={}/清理历史数据耗时：{}秒", srcRunLogNumber, (time2 - time1) / 1000d);

        // 提示开始还原数据
        lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("开始还原数据", "ASSRestoreReCalcDetailStep_2",
                "mmc-mrp-mservice-controlnode"));
        lr.saveStepLog(false);

        // 2. 按重算前供需明细的分录id分批发送还原事件
        // 获取重算前供需明细分录、子分录的字段list
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType("mrp_materialdetail_before").getAllEntities();
        EntityType entryEntityType = allEntities.get("entryentity");
        // Keeps the non-blank, distinct aliases of the entry properties; fid is added as an extra
        // column, and fentryid likewise for the sub-entry list.
        List<String> entryFields = entryEntityType.getProperties().stream().map(IMetadata::getAlias).filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
        entryFields.add("fid");
        EntityType subEntryEntityType = allEntities.get("subentryentity");
        List<String> subEntryFields = subEntryEntityType.getProperties().stream().map(IMetadata::getAlias).filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
        subEntryFields.add("fentryid");

        // Looked up once; the same flag goes into every event.
        boolean enableShard = isEnableShard();

        // 按照供需明细分录id分批发送事件
        DataSet beforeDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "mrp_materialdetail_before",
                "entryentity.id entryid",
                filters,
                null);
        batchEntryIdList.clear();
        // These events are published through the event manager and awaited through the same
        // manager, not through the context's runTask.
        IMRPEventManager manager = ctx.getService(IMRPEventManager.class);
        try (beforeDataSet) {
            for(Row row : beforeDataSet){
                Long entryId = MRPUtil.convert(row.getLong("entryid"), 0L);
                batchEntryIdList.add(entryId);
                if(batchEntryIdList.size() >= BATCH_SIZE){
                    MRPEvent event = createEvent(batchEntryIdList, entryFields, subEntryFields, enableShard, detailId);
                    manager.publishCalcEvent(event);
                    batchEntryIdList.clear();
                }
            }
        }
        if(!batchEntryIdList.isEmpty()){
            MRPEvent event = createEvent(batchEntryIdList, entryFields, subEntryFields, enableShard, detailId);
            manager.publishCalcEvent(event);
            batchEntryIdList.clear();
        }

        // 等待上面发送的事件全部处理完成
        manager.wait4Response();
        long time3 = System.currentTimeMillis();
        logger.info("ASS-restoreData/原运算号={}/还原数据耗时：{}秒", srcRunLogNumber, (time3 - time2) / 1000d);
    }

    /**
     * 供需明细是否开启了分片
     * @return
     */
    private boolean isEnableShard() {
        // 查询重算前、重算后供需明细中任一实体状态为2的分片配置
        QFilter[] filters = new QFilter[] {
                new QFilter("entitynumber", "in", new String[]{"mrp_materialdetail_before", "mrp_materialdetail_after"}),
                new QFilter("configstatus",  "=", "2")
        };
        // True when a shard config with configstatus "2" exists for either detail entity.
        return QueryServiceHelper.exists("bos_cbs_shard_config", filters);
    }

    /**
     * 创建事件
     * @param batchEntryIdList
     * @param entryFields
     * @param subEntryFields
     * @param enableShard
     * @return
     */
    private MRPEvent createEvent(List<Object> batchEntryIdList, List<String> entryFields, List<String> subEntryFields, boolean enableShard, long detailId) {
        // The parameter keys serve as plain slots: KEY_MATERIAL_ID holds the entry ids,
        // KEY_PO_HEAD_ID the entry field list, KEY_CALC_DETAIL_ID the sub-entry field list,
        // KEY_DEMAND_GROUP the shard flag and KEY_SUM_TYPE the head id. The event's consumer must
        // read them under these same keys.
        ASSRestoreReCalcDetailEvent event = new ASSRestoreReCalcDetailEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(batchEntryIdList));
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, SerializationUtils.toJsonString(entryFields));
        event.setParam(MultiThreadCacheKey.KEY_CALC_DETAIL_ID, SerializationUtils.toJsonString(subEntryFields));
        event.setParam(MultiThreadCacheKey.KEY_DEMAND_GROUP, String.valueOf(enableShard));
        event.setParam(MultiThreadCacheKey.KEY_SUM_TYPE, String.valueOf(detailId));
        return event;
    }

    /**
     * @param entryIdList 组装成in字符串入参
     */
    private void clearData(List<Object> entryIdList) {
        // A null or empty list returns without issuing any delete.
        if(entryIdList == null || entryIdList.isEmpty()){
            return;
        }
        // 清理供需明细分录子表
        SqlBuilder deleteSubEntrySql = new SqlBuilder();
        // Sub-entry rows are deleted before their entries, using the same fentryid values for both
        // tables.
        deleteSubEntrySql.append("delete from t_mrp_materialdetailafse where ");
        deleteSubEntrySql.appendIn(" fentryid ", entryIdList);
        DB.execute(DBRoute.of("scm"), deleteSubEntrySql);
        // 清理供需明细分录
        SqlBuilder deleteEntrySql = new SqlBuilder();
        deleteEntrySql.append("delete from t_mrp_materialdetailafe where ");
        deleteEntrySql.appendIn(" fentryid ", entryIdList);
        DB.execute(DBRoute.of("scm"), deleteEntrySql);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("还原供需追溯明细重算后数据", "ASSRestoreReCalcDetailStep_3",
                "mmc-mrp-mservice-controlnode");
    }


}
