/*
 * A calculation plug-in of the net-demand step, handed in by customers: set up once for the run,
 * executed after each low-level code's events have all answered, torn down at the end of the step.
 */
package kd.mmc.mrp.framework.plugin;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPCalculatePlugIn {

    void setup(IMRPEnvProvider ctx);

    void execute();

    void tearDown();
}
