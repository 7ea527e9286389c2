/*
 * Checks across the node on the plans' calculations.
 */
package kd.mmc.mrp.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class GlobalPlanHelper {

    private GlobalPlanHelper() {
    }

    /** True when a calculation log of the plan scheme is still running. */
    public static boolean isExistMRPRunning(Long planId) {
        if (planId == null) {
            return false;
        }
        return QueryServiceHelper.exists("mrp_caculate_log", new QFilter[]{new QFilter("plangram", "=", planId),
                new QFilter("calculatestatus", "=", MRPExecuteStatus.RUNNING.getAlias())});
    }
}
