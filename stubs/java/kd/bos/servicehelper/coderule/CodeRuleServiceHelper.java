/*
 * Stand-in for the platform's CodeRuleServiceHelper: numbers from the code rule stored for the
 * entity in the host's DataStore (entity bos_coderule: bizobject, prefix, length, seq).
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The rule's prefix and next sequence, zero-padded to its length; "" when no rule exists. */
    public static String getNumber(String entityName, DynamicObject obj, String orgId) {
        return DataStore.nextNumber(entityName);
    }
}
