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

    /** As startCPS, with the steps taken from the business plan bizPlanId. */
    Long startCPS(Long planId, String entity, List<Long[]> ids, Long bizPlanId);

    /** A run whose plan parameters updateParams replace; isContinue false stops a run with no data. */
    Long startCPSUpdate(Long planId, String entity, List<Long[]> ids, Map<String, Object> updateParams,
            boolean isContinue);

    /** One run over several bill types (bill type -> id arrays). */
    Long startCPSMutitype(Long planId, Map<String, List<Long[]>> entityIds, Map<String, Object> updateParams,
            boolean isContinue);

    /** success, and the log's number, startdate, calculatestatus, createtime and calculatepro; or errormsg. */
    Map<String, Object> queryLogStatus(Long logId);
}
