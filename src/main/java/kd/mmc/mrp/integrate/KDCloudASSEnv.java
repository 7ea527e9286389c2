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
        Object v = getService(PlanModel.class).getPlanDataByParam("issupplycapacity", Boolean.FALSE);
        return Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v));
    }

    /** Ids of the supplier capacities (mrp_supcapacity) the plan chose (plan field supplycapacity). */
    public Set<Long> getSupplyCapacity() {
        Set<Long> ids = new LinkedHashSet<>();
        for (String id : getService(PlanModel.class).getBasedataIds("supplycapacity")) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    /** Ids of the run's materials, those supplier capacity is looked up for: required and BOM materials. */
    public Set<Long> getSupCapMaterials() {
        Set<String> materials = new LinkedHashSet<>(bomDatas().getRequireMaterials());
        for (Set<String> level : bomDatas().getLLC()) {
            materials.addAll(level);
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (String m : materials) {
            ids.add(Long.valueOf(m));
        }
        return ids;
    }
}
