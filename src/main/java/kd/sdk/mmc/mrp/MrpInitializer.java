/*
 * Holds the MRP services that the app installs at start, for the platform's other apps to call.
 */
package kd.sdk.mmc.mrp;

public class MrpInitializer {

    public static IMRPRunnerSdk iMRPRunnerSdk;

    public static IRunCPSServiceSdk iRunCPSServiceSdk;
}
