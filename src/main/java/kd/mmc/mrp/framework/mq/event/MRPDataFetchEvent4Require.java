/*
 * Fetches the requirement data of one data source (KEY_MODEL_ID) with an extra filter.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4Require extends MRPEvent {
}
