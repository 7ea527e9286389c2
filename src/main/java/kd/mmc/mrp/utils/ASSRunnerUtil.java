/*
 * Helpers of the supply assessment service.
 */
package kd.mmc.mrp.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class ASSRunnerUtil {

    private ASSRunnerUtil() {
    }

    /** True when an assessment run log of the plan is still running. */
    public static boolean isExistASSRunning(Long planId) {
        return QueryServiceHelper.exists("mrp_assmaterial_log", new QFilter[]{
                new QFilter("plangram", "=", planId),
                new QFilter("calculatestatus", "=", MRPExecuteStatus.RUNNING.getAlias())});
    }
}
