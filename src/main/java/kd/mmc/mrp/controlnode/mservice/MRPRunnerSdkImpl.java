/*
 * Exposes MRP run entry points to SDK callers by forwarding each call, with its arguments
 * unchanged, to a newly created MRPRunnerImpl. Every method builds its own instance, so no state
 * is shared between calls or callers. This class adds no checks, so null or invalid arguments
 * reach MRPRunnerImpl as given.
 */
package kd.mmc.mrp.controlnode.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.controlnode.mservice.mrp.MRPRunnerImpl;
import kd.sdk.mmc.mrp.IMRPRunnerSdk;

public class MRPRunnerSdkImpl implements IMRPRunnerSdk {
    public void mrpStarter(final DynamicObject runLog) {

        final MRPRunnerImpl mrpRunnerImpl = new MRPRunnerImpl();
        mrpRunnerImpl.mrpStarter(runLog);
    }
    public void pomStarter(final DynamicObject runLog) {
        final MRPRunnerImpl mrpRunnerImpl = new MRPRunnerImpl();
        mrpRunnerImpl.pomStarter(runLog);
    }

    public void mrpStarterByBizPlan(DynamicObject runLog, Long bizPlanId) {
        final MRPRunnerImpl mrpRunnerImpl = new MRPRunnerImpl();
        mrpRunnerImpl.mrpStarterByBizPlan(runLog, bizPlanId);
    }


    @Override
    public void clearMutexByPlanId(String planId, String entityName) {
        MRPRunnerImpl mrpRunnerImpl = new MRPRunnerImpl();
        mrpRunnerImpl.clearMutexByPlanId(planId,entityName);
    }

    @Override
    public void batchClearMutexByPlanId(Map<String, String> idNameMap) {
        MRPRunnerImpl mrpRunnerImpl = new MRPRunnerImpl();
        mrpRunnerImpl.batchClearMutexByPlanId(idNameMap);
    }

    @Override
    public Map<String, Object> mrpStarterNoRunLog(Long planId, Long bizPlanId, Long planorg, Boolean isllc,
                                                  Long dataVersion, Long hisno, Boolean isbomcheck, Boolean isallowdateinpast) {
        MRPRunnerImpl mrpRunnerImpl = new MRPRunnerImpl();
        // The Boolean flags are passed as objects in the same order, so nulls go through, and the
        // result map is returned as MRPRunnerImpl built it.
        return mrpRunnerImpl.mrpStarterNoRunLog(planId, bizPlanId, planorg, isllc, dataVersion, hisno, isbomcheck,isallowdateinpast);
    }
}
