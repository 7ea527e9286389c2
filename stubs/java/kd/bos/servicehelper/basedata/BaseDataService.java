/*
 * Stand-in for the platform's BaseDataService. The host keeps no base-data filter cache, so
 * clearing it has nothing to do.
 */
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    public void clearBaseDataFilterCache(String entityName, Long orgId) {
        // no filter cache in the host
    }
}
