/*
 * Saves the requirement or supply records (KEY_RES_DATA_TYPE) of one resource for a batch of
 * materials (KEY_MATERIAL_ROWS).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataSaveRecordEvent extends MRPEvent {
}
