/*
 * Stand-in for the platform's DispatchServiceHelper: the host runs no other apps, so a call of
 * another app's service is recorded in the Journal ("service") for the host example to print,
 * and answers null; the planning app's inventory-level check (isexist: the given materials of
 * the org with a msplan_invlevel record) is answered from the store.
 */
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;
import kd.bos.orm.query.QFilter;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Journal.record("service", cloudId + "." + appId + "." + serviceName + "." + methodName + " "
                + JSON.toJSONString(params));
        if ("IMPDMCheckInvLevelService".equals(serviceName) && "isexist".equals(methodName)) {
            Set<Long> found = new HashSet<>();
            for (DynamicObject row : DataStore.query("msplan_invlevel", "material", new QFilter[]{
                    new QFilter("createorg", "=", params[0]), new QFilter("material", "in", params[1])})) {
                found.add(row.getLong("material"));
            }
            return found;
        }
        return null;
    }
}
