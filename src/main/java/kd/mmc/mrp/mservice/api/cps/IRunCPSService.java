/*
 * Service of the kitting analysis (CPS): the same entry points as the SDK (start a run for
 * selected bills of one or several bill types, read the status of a calculation log), served by
 * RunCPSServiceImpl.
 */
package kd.mmc.mrp.mservice.api.cps;

import kd.sdk.mmc.mrp.IRunCPSServiceSdk;

public interface IRunCPSService extends IRunCPSServiceSdk {
}
