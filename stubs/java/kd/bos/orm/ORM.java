/*
 * Stand-in for the platform's ORM facade: queries, new records, id generation and saves, all
 * served by the host's in-memory DataStore.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return DataStore.queryDataSet(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBy) {
        return DataStore.queryDataSet(entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBy, int top) {
        return DataStore.queryDataSet(entityName, selectFields, filters, orderBy, top);
    }

    /** A new, unsaved record; its entry collections appear empty when first asked for. */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    /** Inserts or updates the record with its entry rows; returns its primary key. */
    public Object save(DynamicObject obj) {
        DataStore.save(obj);
        return obj.getPkValue();
    }
}
