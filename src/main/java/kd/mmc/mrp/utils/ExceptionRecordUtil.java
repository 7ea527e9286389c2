/*
 * Runs clean-up actions so that one failing action does not stop the next: the failure is logged
 * and swallowed.
 */
package kd.mmc.mrp.utils;

import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExceptionRecordUtil {

    private static final Log logger = LogFactory.getLog(ExceptionRecordUtil.class);

    private ExceptionRecordUtil() {
    }

    /** The action's result, or null when it failed. */
    public static <T> T executeTryCatchRecordLog(Callable<T> action) {
        try {
            return action.call();
        } catch (Throwable e) {
            logger.error("ExceptionRecordUtil: action failed", e);
            return null;
        }
    }
}
