/*
 * Stand-in for the platform's QueryServiceHelper: read-only queries on the host's DataStore.
 * Query rows carry the selected columns, named by their alias when one is given.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters);
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return DataStore.queryDataSet(entityName, selectFields, filters, orderBy, -1);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.exists(entityName, filters);
    }
}
