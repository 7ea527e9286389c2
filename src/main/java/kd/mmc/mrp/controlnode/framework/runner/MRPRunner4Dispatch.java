/*
 * Runs a business plan chosen by the caller: with a bizPlanId above 0 the steps come from that
 * mrp_businessplan record, otherwise from the plan that the org's calc plan config names for the
 * run mode.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MRPRunner4Dispatch extends MRPRunner4Config {

    private final Long bizPlanId;

    public MRPRunner4Dispatch(Long bizPlanId) {
        this.bizPlanId = bizPlanId;
    }

    @Override
    protected DynamicObject getBusinessConfig(String runMode, String planOrgId) {
        if (bizPlanId != null && bizPlanId > 0L) {
            return QueryServiceHelper.queryOne("mrp_businessplan", "xml_tag,cellsdata_tag",
                    new QFilter[]{new QFilter("id", "=", bizPlanId)});
        }
        return super.getBusinessConfig(runMode, planOrgId);
    }
}
