/*
 * The MRP run service of the control node: the same entry points as the SDK, served by
 * MRPRunnerImpl.
 */
package kd.mmc.mrp.mservice.api.mrp;

import kd.sdk.mmc.mrp.IMRPRunnerSdk;

public interface IMRPRunnerApi extends IMRPRunnerSdk {
}
