/*
 * Builds the environment of a run from its run log.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPIntegrateFactory {

    private MRPIntegrateFactory() {
    }

    public static IMRPEnvProvider createMRPEnv(DynamicObject runLog) {
        if ("mrp_assmaterial_log".equals(runLog.getEntityName())) {
            return new KDCloudASSEnv(runLog);
        }
        return new KDCloudMRPEnv(runLog);
    }
}
