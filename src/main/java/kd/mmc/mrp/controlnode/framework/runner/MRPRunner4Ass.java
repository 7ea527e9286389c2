/*
 * Lets a caller fix which business plan builds the calculation steps. Once setAssBizPlanId gets a
 * non-null, non-zero id, getBusinessConfig loads that mrp_businessplan record directly instead of
 * using the inherited lookup.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MRPRunner4Ass extends MRPRunner4Config{

    private Long assBizPlanId = null; // 辅助计算的业务策略


    public MRPRunner4Ass(){}

    public MRPRunner4Ass(Long hisRunlog){
        super(hisRunlog);
    }

    @Override
    protected DynamicObject getBusinessConfig(String runMode, String planOrgId) {
        if (null != assBizPlanId && 0L != assBizPlanId){
            return QueryServiceHelper.queryOne("mrp_businessplan",
                    "xml_tag,cellsdata_tag",
                    new QFilter[]{new QFilter("id", "=", assBizPlanId)});
        }
        return super.getBusinessConfig(runMode, planOrgId);
    }


    /**
     * Call this before the steps are first prepared, because the parent builds the step list only
     * once and caches it.
     */
    public void setAssBizPlanId(Long assBizPlanId){
        this.assBizPlanId = assBizPlanId;
    }
}
