/*
 * Data balance by low-level code: one data balance event per low-level code of the run's BOM
 * (KEY_LLC), level by level from code 0, each level awaited before the next because a level's
 * dependent demand feeds the levels below it; then, as MRPMCalcNetDemand does, one more event
 * (KEY_LLC one past the last code) for the required materials that no low-level code holds.
 * Every level gets a sub-step entry with the counts its answer carried. The event comes from the
 * inherited createEvent, which subclasses override.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 按低位码创建数据平衡事件
 */
public class MRPMCalcNetDemandData extends MRPMCalcNetDemand {

    public MRPMCalcNetDemandData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        Set<String> rest = new HashSet<>(ctx.bomDatas().getRequireMaterials());
        llc2m.forEach(rest::removeAll);
        int levels = rest.isEmpty() ? llc2m.size() : llc2m.size() + 1;
        DefaultOnResponse onResponse = ctx.getMQManager().getOnResponse();
        for (int llc = 0; llc < levels; llc++) {
            long start = System.currentTimeMillis();
            lr.createSubStepLog(llc, String.format(ResManager.loadKDString("计算第%s层的物料",
                "MRPMCalcNetDemandData_0", "mmc-mrp-mservice-controlnode"), llc), stepIdx);
            lr.updateSubStepLog(llc, "entryprocessdata", llc < llc2m.size() ? llc2m.get(llc).size() : rest.size());
            lr.saveStepLog(false);

            onResponse.resetStatsCount("REQUIRE_COUNT", "SUPPLY_COUNT", "DETAIL_COUNT", "DEPENDENT_COUNT");
            MRPEvent event = createEvent(llc);
            event.setRecorder(lr);
            event.setSubStepIdx(llc);
            ctx.runTask(event);
            dataAmount++;
            // 本层平衡完成后才能计算下一层
            ctx.wait4Response();

            lr.updateSubStepLog(llc, "entrydetailmsg", String.format(ResManager.loadKDString(
                    "【输入】需求数量： %1$s，供应数量：%2$s。【输出】明细数量：%3$s，相关需求数量：%4$s。",
                    "MRPMCalcNetDemandData_1", "mmc-mrp-mservice-controlnode"),
                onResponse.getStatsCount("REQUIRE_COUNT"), onResponse.getStatsCount("SUPPLY_COUNT"),
                onResponse.getStatsCount("DETAIL_COUNT"), onResponse.getStatsCount("DEPENDENT_COUNT")));
            lr.updateSubStepLog(llc, "entryoperatmin", (System.currentTimeMillis() - start) / 1000.0 / 60.0);
            lr.updateSubStepLog(llc, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
            lr.saveStepLog(false);
        }
    }
}
