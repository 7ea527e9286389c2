/*
 * The environment of a kitting analysis (CPS) run, built from its calculation log. Besides the
 * MRP environment it answers the kitting switches of the run's plan scheme (mrp_cps_planpro), read
 * through the PlanModel so that the update parameters of an update run take their place: the
 * kitting type (cpstype), concession (islet), key parts only (iskeypart), fixed scrap (isscrapration)
 * and replace materials (isreplace; the shortage calculation turns it off and on around the
 * calculation of one replace group).
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.integrate.entity.PlanModel;

public class KDCloudCPSEnv extends KDCloudMRPEnv {

    /** The replace switch once read or forced; null until then. */
    private volatile Boolean replace;

    public KDCloudCPSEnv(DynamicObject calcLog) {
        super(calcLog);
    }

    /** The kitting type code of the plan (cpstype); "A" takes the parents from the selected bills. */
    public String getCPSType() {
        return String.valueOf(getService(PlanModel.class).getPlanDataByParam("cpstype", ""));
    }

    /** True when concession is allowed: shortages are calculated by the shortage step. */
    public boolean isLet() {
        return flag("islet");
    }

    /** True when only key-part chains are kitted. */
    public boolean isKeyPart() {
        return flag("iskeypart");
    }

    /** True when the fixed scrap of a child is added to its demand. */
    public boolean isScrapRation() {
        return flag("isscrapration");
    }

    /** True when replace materials are considered (the plan's switch or the last forced value). */
    public boolean isReplace() {
        if (replace == null) {
            replace = flag("isreplace");
        }
        return replace;
    }

    public void forceChangeReplace(boolean enabled) {
        replace = enabled;
    }

    private boolean flag(String key) {
        return getService(PlanModel.class).isPlanFlag(key);
    }
}
