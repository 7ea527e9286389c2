/*
 * The supply assessment service: starts an assessment run of a plan for an organisation and
 * answers at once with the new run log id, or with status "B" and an errorMsg.
 */
package kd.mmc.mrp.mservice.api.ass;

import java.util.Map;

public interface IAssRunnerService {

    Map<String, Object> assStarter(Long orgId, Long planId, Long mrpRunLogId);

    /** As above, running the given business plan when bizPlanId is set. */
    Map<String, Object> assStarter(Long orgId, Long planId, Long mrpRunLogId, Long bizPlanId);
}
