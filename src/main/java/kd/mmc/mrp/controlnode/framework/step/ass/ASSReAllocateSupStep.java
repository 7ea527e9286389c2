/*
 * Redistributes supply for materials that are still short after an ASS recalculation. It reads
 * distinct demand group and material pairs from the recalculated detail of the source run and
 * splits them by demand group. Each group's materials are cut into batches of the configured size,
 * and each batch is published as an event that names ASSReAllocateSupResolver as the handler. The
 * step ends only after every event has answered.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSReAllocateSupResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSReAllocateSupEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.ASSUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class ASSReAllocateSupStep extends AbstractMRPStep {

    public ASSReAllocateSupStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("重分配供应数据", "ASSReAllocateSupStep_0",
            "mmc-mrp-mservice-controlnode");
    }

    @Override
    protected void innerExecute() {
        // 查询欠料的物料明细数据（重算后）
        if (!(this.ctx instanceof KDCloudASSEnv)) {
            return;
        }
        KDCloudASSEnv assCtx = (KDCloudASSEnv)this.ctx;
        // The detail is matched on the source run's bill number, not on the current run's log.
        QFilter[] filters = new QFilter[] {
            new QFilter("billno", "=", assCtx.getSrcRunLogNumber()),
            new QFilter("entryentity.subentryentity.cpurshortage", QCP.equals, Boolean.TRUE)
        };
        String selectFields =
            "entryentity.subentryentity.cdemandgroup cdemandgroup, entryentity.subentryentity.cmaterial cmaterial";
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_materialdetail_after",
            selectFields, filters, null);
        // The query returns one row per sub-entry, so distinct removes repeated group and material
        // pairs before batching.
        dataSet = dataSet.distinct();
        // 分组
        DataSet[] dataSetArr = dataSet.splitByGroup(new String[] {"cdemandgroup",});

        // 创建事件
        IMRPEventManager manager = this.ctx.getService(IMRPEventManager.class);
        int batchSize = (Integer)this.ctx.getCfgValue(EnvCfgItem.ASS_RE_ALLOCATE_SUP_EVENT_BATCH);
        // The recalculated detail head id is read from the cache once and passed unchanged to
        // every event.
        long detailId = ASSUtil.getMatDetailAftHeadIdFromCache(this.ctx);
        for (DataSet ds : dataSetArr) {
            List<Long> materialIdList = new ArrayList<>(batchSize);
            Long demandGroupId = null;
            for (Row row : ds) {
                // All rows in a split share one demand group, so the first row is enough;
                // MRPUtil.convert is given 0 as the default.
                if (demandGroupId == null) {
                    demandGroupId = MRPUtil.convert(row.getLong("cdemandgroup"), Long.valueOf(0L));
                }
                long materialId = MRPUtil.convert(row.getLong("cmaterial"), Long.valueOf(0L));
                materialIdList.add(materialId);
                // For example, with a batch size of 200 a group of 450 materials gives events of
                // 200, 200 and 50.
                if (materialIdList.size() >= batchSize) {
                    MRPEvent event = this.createEvent(demandGroupId, materialIdList, detailId);
                    manager.publishCalcEvent(event);
                    // Reusing the list is sound because createEvent has already turned its
                    // contents into a JSON string.
                    materialIdList.clear();
                }
            }
            // The remainder is sent here, and a group with no rows sends nothing, so demandGroupId
            // is never unboxed while it is null.
            if (!materialIdList.isEmpty()) {
                MRPEvent event = this.createEvent(demandGroupId, materialIdList, detailId);
                manager.publishCalcEvent(event);
                materialIdList.clear();
            }
        }
        // 等待事件执行结束
        manager.wait4Response();
    }

    /**
     * Every parameter is set as a string: ids are turned into text and the material list into
     * JSON.
     */
    private MRPEvent createEvent(long demandGroupId, List<Long> materialIdList, long detailId) {
        // 事件实现类
        ASSReAllocateSupEvent event = new ASSReAllocateSupEvent();
        event.setMrpContextId(this.ctx.getMRPContextId());
        // 需求组,字符串类型
        event.setParam(MultiThreadCacheKey.KEY_DEMAND_GROUP, String.valueOf(demandGroupId));
        // 物料,json序列化字符串
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(materialIdList));
        // 类名,即resolver的实现类名
        event.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME,
            ASSReAllocateSupResolver.class.getName());
        // 重算后物料明细表头的主键id
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, String.valueOf(detailId));
        return event;
    }
}
