/*
 * Saves supply and demand records by sending the work out as events. For every enabled require and
 * supply resource, it reads the material ids cached for that resource, splits them into batches
 * and publishes one save event per batch. innerExecute resets the response counter, publishes all
 * events, waits for every response and then takes the count as dataAmount, so the reset must come
 * before publishing.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveRecordEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 保存供需数据（记录）
 *
 */
public class MRPSupplyAndRequireDataSaveRecordStep extends AbstractMRPStep {
    public MRPSupplyAndRequireDataSaveRecordStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void innerExecute() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        IMRPEventManager mqManager = ctx.getService(IMRPEventManager.class);
        // Copied into sets so a resource listed twice is published only once.
        Set<String> requireResIds = new HashSet<>(planModel.getEnabledRequires());
        Set<String> supplyResIds = new HashSet<>(planModel.getEnabledSupplys());
        DefaultOnResponse onResponse = mqManager.getOnResponse();
        // Reset before any event goes out, so the final count covers only this step's responses.
        onResponse.resetStatsCount("RESPONSE_DATA_COUNT");

        for (String id : requireResIds) {
            publishCalcEventByResId(id, true);
        }
        for (String id : supplyResIds) {
            publishCalcEventByResId(id, false);
        }
        // Blocks until the published tasks respond; the counter is read only afterwards.
        ctx.wait4Response();
        dataAmount = onResponse.getStatsCount("RESPONSE_DATA_COUNT");
    }

    /**
     * 根据缓存中的模块数据分批发布事件
     */
    @SuppressWarnings("unchecked")
    private void publishCalcEventByResId(String id, boolean isRequire) {

        // Two cache reads are made. The resource id maps to an event id, and the event id combined
        // with the resource id keys the JSON list of material ids. A blank event id or a missing
        // list publishes nothing.
        String eventid = MRPCacheManager.getInst().getData(ctx, id);
        if (StringUtils.isNotBlank(eventid)) {
            List<String> mids = JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey(eventid, id)),
                    String.class);
            if (mids != null) {
                batchPublishCalcEvent(id, eventid, mids, isRequire);
            }
        }
    }

    /**
     * 根据批量数量分批发布mq事件
     */
    @SuppressWarnings("unchecked")
    private void batchPublishCalcEvent(String moduleId, String eventId, List<String> mids, boolean isRequire) {
        // Batch size comes from configuration; for example, 3 with 7 ids gives batches of 3, 3 and
        // 1. A value of 0 or below never matches, so all ids go out as one batch.
        int batchCount = (Integer) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        Set<String> batchIds = new HashSet<>(16);

        for (String id : mids) {
            batchIds.add(id);
            // publishCalcEvent clears the set, so this equality fires once per full batch;
            // duplicate ids collapse in the set.
            if (batchIds.size() == batchCount) {
                publishCalcEvent(moduleId, eventId, batchIds, isRequire);
            }
        }

        if (!batchIds.isEmpty()) {
            publishCalcEvent(moduleId, eventId, batchIds, isRequire);
        }
    }

    /**
     * 发布保存供需记录的任务，并清空本批次
     */
    @SuppressWarnings("unchecked")
    private void publishCalcEvent(String moduleId, String eventId, Set<String> batchIds, boolean isRequire) {
        MRPDataSaveRecordEvent evt = new MRPDataSaveRecordEvent();
        evt.setMrpContextId(ctx.getMRPContextId());
        evt.setParam(MultiThreadCacheKey.KEY_MODEL_ID, moduleId);
        evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, eventId);
        // toArray copies the ids into the event before the set is cleared below for reuse.
        evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS, batchIds.toArray());
        // 0 marks a require resource and 1 a supply resource.
        evt.setParam(MultiThreadCacheKey.KEY_RES_DATA_TYPE, isRequire ? "0" : "1");
        ctx.runTask(evt);
        batchIds.clear();
    }

    @Override
    public String getStepDesc(Locale locale) {
        return null;
    }
}
