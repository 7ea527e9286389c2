/*
 * Stand-in for the platform's SaveServiceHelper: saves records into the host's DataStore. A
 * record without an id gets one (written back into the caller's object); a preset id is kept.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Inserts or updates each record; returns the same records, now with their ids. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save(obj);
        }
        return objs;
    }
}
