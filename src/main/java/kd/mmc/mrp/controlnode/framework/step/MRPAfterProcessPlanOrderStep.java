/*
 * Post-processes planned orders that have jump sources. Source numbers are read from the cached
 * jump-source map, deduplicated into batches and submitted as MRPPlanOrderAfterProcessEvent tasks.
 * The step then waits for all responses and records the response data count as its data amount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderAfterProcessEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 主控引擎后处理计划订单
 */
public class MRPAfterProcessPlanOrderStep extends AbstractMRPStep {

    public MRPAfterProcessPlanOrderStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {

        IMRPEventManager mqManager = ctx.getService(IMRPEventManager.class);
        DefaultOnResponse onResponse = mqManager.getOnResponse();

        // 重置统计数
        onResponse.resetStatsCount("RESPONSE_DATA_COUNT");

        //处理转移订单
        handleJumpOrder(mqManager);

        // Waits even when nothing was published.
        ctx.wait4Response();
        dataAmount = onResponse.getStatsCount("RESPONSE_DATA_COUNT");
    }

    private void handleJumpOrder(IMRPEventManager mqManager) {
        Map<String, String> subDataMap = MRPCacheManager.getInst().getSubDataMap(ctx, MRPRuntimeConsts.getJumpSourceNoKey(ctx.getMRPContextId()));
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        // Does nothing when there are no jump sources or when the plan order has no extend entity.
        if (subDataMap == null || subDataMap.isEmpty() || !require.isPlanOrderExtendEntity()) {
            return ;
        }
        int batchCount = (int) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        Set<String> sourceNos = new HashSet<>(16);
        for (Map.Entry<String, String> entry : subDataMap.entrySet()) {
            sourceNos.addAll(
                    JSON.parseObject(entry.getValue(), new TypeReference<List<String>>(){
                    })
            );
            // The size check runs after a whole entry is added, so a batch can exceed the limit:
            // with a limit of 100, 90 ids plus an entry of 30 publish 120.
            if (sourceNos.size() >= batchCount) {
                publishCalcEvent(sourceNos, mqManager);
            }
        }
        if (!sourceNos.isEmpty()) {
            //提交计算任务
            publishCalcEvent(sourceNos, mqManager);
        }

    }

    private void publishCalcEvent(Set<String> batchIds, IMRPEventManager mqManager) {
        MRPPlanOrderAfterProcessEvent evt = new MRPPlanOrderAfterProcessEvent();
        evt.setMrpContextId(ctx.getMRPContextId());
        // The ids are copied into an array before the set is cleared, so the cleared set can be
        // refilled for the next batch.
        evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS, batchIds.toArray() );

        ctx.runTask(evt);
        batchIds.clear();
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getAfterProcessPlanOrder();
    }
}
