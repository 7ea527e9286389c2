/*
 * The MRP run service of the control node: the same entry points as the SDK, served by
 * MRPRunnerImpl.
 */
package kd.mmc.mrp.mservice.api.mrp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMRPRunnerApi {

    void mrpStarter(DynamicObject runLog);

    void pomStarter(DynamicObject runLog);

    void mrpStarterByBizPlan(DynamicObject runLog, Long bizPlanId);

    void clearMutexByPlanId(String planId, String entityName);

    void batchClearMutexByPlanId(Map<String, String> idNameMap);

    Map<String, Object> mrpStarterNoRunLog(Long planId, Long bizPlanId, Long planorg, Boolean isllc, Long DataVersion,
            Long hisno, Boolean isbomcheck, Boolean isallowdateinpast);
}
