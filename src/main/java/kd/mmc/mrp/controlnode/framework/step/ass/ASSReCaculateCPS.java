/*
 * Supplies the business plan for a CPS rerun by looking up the recalculation plan id for the plan
 * organization and loading that plan's layout fields.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.utils.ASSUtil;

/**
 * 重算：跑CPS流程
 */
public class ASSReCaculateCPS extends MRPRunner4Config {

    @Override
    protected DynamicObject getBusinessConfig(String runMode, String planOrgId) {
        // 重算：跑CPS流程：获取经营计划
        long reCalcBizPlanId = ASSUtil.getReCalcBizPlanId(Long.parseLong(planOrgId));
        // An id of 0 means no recalculation plan, so null is returned.
        if (reCalcBizPlanId != 0) {
            return QueryServiceHelper.queryOne("mrp_businessplan", "xml_tag,cellsdata_tag",
                new QFilter[] {new QFilter("id", "=", reCalcBizPlanId),});
        }
        return null;
    }

}
