/*
 * Stand-in for the platform's BaseDataServiceHelper. The host keeps no base-data caches and no
 * use ranges, so refreshing and clearing have nothing to do; the control strategy of an entity
 * is the "ctrlstrategy" of its metadata in the data file ("" when none).
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static void refreshBaseDataUseRange(String entityName, List<Long> orgIds) {
        // no use-range table in the host
    }

    public static String getBdCtrlStrgy(String entityName, String orgId) {
        JSONObject metadata = DataStore.getMetadata(entityName);
        String strategy = metadata == null ? null : metadata.getString("ctrlstrategy");
        return strategy == null ? "" : strategy;
    }

    public static void clearCache(DynamicObject obj) {
        // no base-data cache in the host: saved records are read straight from the store
    }
}
