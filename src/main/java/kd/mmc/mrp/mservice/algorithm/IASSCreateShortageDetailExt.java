/*
 * Extension point of the shortage detail step (key MRP_ASS_CREATE_SHORTAGE_DETAIL_EXT): prepares
 * data before the shortage events go out. Handed in by customers.
 */
package kd.mmc.mrp.mservice.algorithm;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IASSCreateShortageDetailExt {

    void prepareDataBeforePublishEvent(IMRPEnvProvider ctx);
}
