/*
 * Inventory data of the run: the inventory levels, when the run plans by inventory level.
 */
package kd.mmc.mrp.integrate.entity;

import kd.mpscmm.msplan.business.inventory.InvLevel;

public class InventoryModel {

    private InvLevel invLevel;

    /** the inventory levels of the run, or null when the run does not use them */
    public InvLevel getInvLevel() {
        return invLevel;
    }

    /** set by the loader when the run plans by inventory level */
    public void setInvLevel(InvLevel invLevel) {
        this.invLevel = invLevel;
    }
}
