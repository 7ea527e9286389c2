/*
 * Exposes CPS run entry points to SDK callers, with each method creating a fresh RunCPSServiceImpl
 * and returning its result unchanged. Nothing is held between calls, and no argument is checked
 * here.
 */
package kd.mmc.mrp.controlnode.mservice;

import java.util.List;
import java.util.Map;

import kd.mmc.mrp.controlnode.mservice.mrp.RunCPSServiceImpl;
import kd.sdk.mmc.mrp.IRunCPSServiceSdk;

public class RunCPSServiceSdkImpl implements IRunCPSServiceSdk {
    @Override
    public Long startCPS(Long planId, String entity, List<Long[]> ids) {
        RunCPSServiceImpl runCPSService = new RunCPSServiceImpl();
        return runCPSService.startCPS(planId, entity, ids);
    }

    @Override
    public Long startCPS(Long planId, String entity, List<Long[]> ids, Long bizPlanId) {
        RunCPSServiceImpl runCPSService = new RunCPSServiceImpl();
        // The two startCPS overloads differ only in whether a business plan id is forwarded.
        return runCPSService.startCPS(planId, entity, ids, bizPlanId);
    }

    @Override
    public Long startCPSUpdate(Long planId, String entity, List<Long[]> ids, Map<String, Object> updateParams, boolean isContinue) {
        RunCPSServiceImpl runCPSService = new RunCPSServiceImpl();
        return runCPSService.startCPSUpdate(planId, entity, ids, updateParams, isContinue);
    }

    @Override
    public Long startCPSMutitype(Long planId, Map<String, List<Long[]>> entityIds, Map<String, Object> updateParams, boolean isContinue) {
        RunCPSServiceImpl runCPSService = new RunCPSServiceImpl();
        // Takes id arrays grouped by entity name in one map, instead of one entity and one list;
        // updateParams and isContinue are forwarded as given.
        return runCPSService.startCPSMutitype(planId, entityIds, updateParams, isContinue);
    }

    @Override
    public Map<String, Object> queryLogStatus(Long logId) {
        RunCPSServiceImpl runCPSService = new RunCPSServiceImpl();
        return runCPSService.queryLogStatus(logId);
    }
}
