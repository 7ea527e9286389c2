/*
 * Stand-in for the planning app's snapshot data visitor: reads an entity's rows as a snapshot
 * version of the planning data holds them. The host keeps one version of the data, the store, so
 * a version's rows are the store's; without a version there is no snapshot and the answer is
 * null, and the caller queries the live data itself.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class MMCSnapDataVisitor {

    public DataSet localFastDataVisitMegreDatas(Long versionId, String algoKey, String entityNumber,
                                                String selectFields, QFilter[] filters, String orderBy) {
        if (versionId == null) {
            return null;
        }
        return DataStore.queryDataSet(entityNumber, selectFields, filters, orderBy, -1);
    }
}
