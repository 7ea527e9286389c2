/*
 * The environment of a supply assessment (ASS) run, built from its run log (mrp_assmaterial_log).
 * A recalculation run (isrecalc) names the earlier assessment run it recalculates (srcrunlog): the
 * steps then work on that run's material detail, matched by its number. The plan's options say
 * whether key materials and supplier capacity are considered.
 */
package kd.mmc.mrp.integrate;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.utils.MRPUtil;

public class KDCloudASSEnv extends KDCloudMRPEnv {

    public KDCloudASSEnv(DynamicObject runLog) {
        super(runLog);
    }

    /** True when the run recalculates an earlier assessment run. */
    public boolean isReCalc() {
        return runLog.getBoolean("isrecalc");
    }

    /** The run log of the run being recalculated, null when there is none. */
    public DynamicObject getSrcRunLog() {
        return runLog.getDynamicObject("srcrunlog");
    }

    /** The number of the run being recalculated, null when there is none. */
    public String getSrcRunLogNumber() {
        DynamicObject srcRunLog = getSrcRunLog();
        return srcRunLog == null ? null : srcRunLog.getString("number");
    }

    /** True when the run considers key materials (the log's iskeypart, taken from the plan). */
    public boolean isKeyPart() {
        return runLog.getBoolean("iskeypart");
    }

    /** True when the run considers supplier capacity (plan field issupplycapacity). */
    public boolean isSupplyCapacity() {
        return getService(PlanModel.class).isPlanFlag("issupplycapacity");
    }

    /** Ids of the supplier capacities (mrp_supcapacity) the plan chose (plan field supplycapacity). */
    public Set<Long> getSupplyCapacity() {
        return MRPUtil.setStringParseLong(getService(PlanModel.class).getBasedataIds("supplycapacity"));
    }

    /** Ids of the run's materials, those supplier capacity is looked up for: required and BOM materials. */
    public Set<Long> getSupCapMaterials() {
        Set<String> materials = new LinkedHashSet<>(bomDatas().getRequireMaterials());
        for (Set<String> level : bomDatas().getLLC()) {
            materials.addAll(level);
        }
        return MRPUtil.setStringParseLong(materials);
    }
}
