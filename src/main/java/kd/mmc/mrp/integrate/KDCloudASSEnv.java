/*
 * The environment of a supply assessment (ASS) run, built from its run log (mrp_assmaterial_log).
 * A recalculation run (isrecalc) names the earlier assessment run it recalculates (srcrunlog): the
 * steps then work on that run's material detail, matched by its number.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;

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
}
