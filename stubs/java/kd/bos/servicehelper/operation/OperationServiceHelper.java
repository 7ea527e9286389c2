/*
 * Stand-in for the platform's OperationServiceHelper: runs a named operation on records. The
 * call is recorded in the Journal ("service"); the one operation the host knows, "stop", ends
 * a running calculation log by setting its calculatestatus to STOPPED and saving it.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;

public final class OperationServiceHelper {

    /** The calculatestatus of a stopped log ("D" is running). */
    public static final String STOPPED = "E";

    private OperationServiceHelper() {
    }

    public static void executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        Journal.record("service", "executeOperate " + operationKey + " " + entityName + " " + Arrays.toString(pks));
        if (!"stop".equals(operationKey)) {
            return;
        }
        for (Object pk : pks) {
            DynamicObject log = DataStore.loadSingle(pk, entityName);
            if (log != null) {
                log.set("calculatestatus", STOPPED);
                DataStore.save(log);
            }
        }
    }
}
