/*
 * SDK entry points of the MRP run: start a run from a run log, an issued-plan run or a run with a
 * chosen business plan, start a run without a log, and clear the run mutex of plans.
 */
package kd.sdk.mmc.mrp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMRPRunnerSdk {

    void mrpStarter(DynamicObject runLog);

    void pomStarter(DynamicObject runLog);

    void mrpStarterByBizPlan(DynamicObject runLog, Long bizPlanId);

    void clearMutexByPlanId(String planId, String entityName);

    /** Keys are plan ids, values the plan entity of each. */
    void batchClearMutexByPlanId(Map<String, String> idNameMap);

    /** Returns {logId} when the run was queued, or {status: "B", errorMsg} when refused. */
    Map<String, Object> mrpStarterNoRunLog(Long planId, Long bizPlanId, Long planorg, Boolean isllc, Long dataVersion,
            Long hisno, Boolean isbomcheck, Boolean isallowdateinpast);
}
