/*
 * Runner variant whose business plan can be fixed in the constructor. A positive bizPlanId makes
 * getBusinessConfig load that mrp_businessplan record directly; otherwise the inherited lookup
 * decides.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 * 计划运行实现类，指明业务策略
 */
public class MRPRunner4SPlanAndBizPlan extends MRPRunner4SPlan {

    /**
     * Final, so the choice is fixed when the runner is created; null, zero or negative means no
     * override.
     */
    private final Long bizPlanId;

    public MRPRunner4SPlanAndBizPlan(Map<Long, List<Object[]>> selectBills, Set<String> mIds, Map<String, Map<String, Set<String>>> org2material, boolean isSingleCalc, Long bizPlanId, boolean isOnlySelectBillPlan) {
        super(selectBills, mIds, org2material, isSingleCalc, isOnlySelectBillPlan);
        this.bizPlanId = bizPlanId;
    }

    public MRPRunner4SPlanAndBizPlan(Map<Long, List<Object[]>> selectBills, Set<String> mIds, Long bizPlanId) {
        super(selectBills, mIds);
        this.bizPlanId = bizPlanId;
    }

    @Override
    protected DynamicObject getBusinessConfig(String runMode, String planOrgId) {
        // Zero or negative ids are treated like null and fall through to the inherited lookup with
        // runMode and planOrgId.
        if (null != bizPlanId && bizPlanId > 0L){
            return QueryServiceHelper.queryOne("mrp_businessplan",
                    "xml_tag,cellsdata_tag",
                    new QFilter[]{new QFilter("id", "=", bizPlanId)});
        }
        return super.getBusinessConfig(runMode, planOrgId);
    }
}
