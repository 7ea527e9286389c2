/*
 * Extension point of the kitting detail step (key MRP_ASS_CREATE_MATERAIL_DETAIL_EXT): extra
 * detail fields to query and to carry into the top-level demand info. Handed in by customers.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IASSCreateMaterialDetailExt {

    /** Select items ("entryentity.x x") added to the detail query; may be null. */
    Set<String> getExtQueryMrpDetailFields(IMRPEnvProvider ctx);

    /** Top-info fields; element 0 of each is the column alias and the key; may be null. */
    List<Object[]> getExtTopInfoFields(IMRPEnvProvider ctx);
}
