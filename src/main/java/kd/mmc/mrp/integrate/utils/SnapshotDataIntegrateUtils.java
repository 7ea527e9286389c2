/*
 * Data snapshots of MRP runs: a run may compute on a snapshot version of the planning data (the
 * run log's "dataversion"). A version's copies of the database tables are registered in
 * msplan_snaptable (version, db route, base table, snapshot table, creation time).
 */
package kd.mmc.mrp.integrate.utils;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SnapshotDataIntegrateUtils {

    private SnapshotDataIntegrateUtils() {
    }

    /** The snapshot version of the run log with that number; null when it runs on live data. */
    public static Long getVersionIdByRunLogNumber(String runLogNumber) {
        DynamicObject log = QueryServiceHelper.queryOne("mrp_caculate_log", "dataversion",
            new QFilter[]{new QFilter("number", "=", runLogNumber)});
        if (log == null) {
            return null;
        }
        long version = log.getLong("dataversion");
        return version == 0L ? null : version;
    }

    /** The latest copy of the table taken for the version on that route; null when there is none. */
    public static String queryLatestSnapTableName(Long versionId, String dbRouteKey, String baseTableName) {
        if (versionId == null) {
            return null;
        }
        QFilter filter = new QFilter("version", "=", versionId);
        filter.and("dbroute", "=", dbRouteKey);
        filter.and("tablename", "=", baseTableName);
        try (DataSet ds = QueryServiceHelper.queryDataSet("SnapshotDataIntegrateUtils", "msplan_snaptable",
            "snaptablename", new QFilter[]{filter}, "createtime desc")) {
            return ds.hasNext() ? ds.next().getString("snaptablename") : null;
        }
    }
}
