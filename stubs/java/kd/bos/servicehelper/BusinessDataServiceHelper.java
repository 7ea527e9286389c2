/*
 * Stand-in for the platform's BusinessDataServiceHelper: full records (with entries) from the
 * host's DataStore, and new empty records.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A new, unsaved record of the entity; its entry collections appear empty when first asked for. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** The full record with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.loadSingle(pk, entityName);
    }

    /** The first full record matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
