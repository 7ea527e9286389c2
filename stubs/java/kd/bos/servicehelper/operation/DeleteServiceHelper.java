/*
 * Stand-in for the platform's DeleteServiceHelper: deletes matching records from the host's
 * DataStore at once.
 */
package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes every record of the entity that matches the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
