/*
 * Stand-in for the platform's DispatchServiceHelper: the host runs no other apps, so a call of
 * another app's service is recorded in the Journal ("service") for the host example to print,
 * and answers null; the planning app's inventory-level check (isexist: the given materials of
 * the org that have an inventory level) is answered by the planning app's InvLevel.
 */
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Journal;
import kd.mpscmm.msplan.business.inventory.InvLevel;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Journal.record("service", cloudId + "." + appId + "." + serviceName + "." + methodName + " "
                + JSON.toJSONString(params));
        if ("IMPDMCheckInvLevelService".equals(serviceName) && "isexist".equals(methodName)) {
            Set<Long> found = new HashSet<>(new InvLevel(Collections.singletonList((Long) params[0])).getAllMaterials());
            found.retainAll((Collection<?>) params[1]);
            return found;
        }
        return null;
    }
}
