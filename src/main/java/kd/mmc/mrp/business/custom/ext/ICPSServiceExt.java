/*
 * Extension point of the kitting analysis service (MRP_CPS_SERVICE_EXT), handed in by customers:
 * sees the selected bills before the run's data is built.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.List;
import java.util.Map;

public interface ICPSServiceExt {

    /** May change the map of bill type -> [billId, entryId, (priority)] in place. */
    void processBillData(Map<String, List<Long[]>> entityIds);
}
