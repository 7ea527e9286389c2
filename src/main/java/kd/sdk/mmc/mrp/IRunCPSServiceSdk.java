/*
 * SDK entry points of the kitting analysis (CPS): start a run for selected bills and read the
 * status of a calculation log.
 */
package kd.sdk.mmc.mrp;

import java.util.List;
import java.util.Map;

public interface IRunCPSServiceSdk {

    /** Each id array holds [billId, entryId, (priority)]; returns the id of the new calc log. */
    Long startCPS(Long planId, String entity, List<Long[]> ids);

    Long startCPS(Long planId, String entity, List<Long[]> ids, Long bizPlanId);

    Long startCPSUpdate(Long planId, String entity, List<Long[]> ids, Map<String, Object> updateParams,
            boolean isContinue);

    Long startCPSMutitype(Long planId, Map<String, List<Long[]>> entityIds, Map<String, Object> updateParams,
            boolean isContinue);

    Map<String, Object> queryLogStatus(Long logId);
}
