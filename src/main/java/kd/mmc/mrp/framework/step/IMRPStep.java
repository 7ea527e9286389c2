/*
 * One step of an MRP run. The runner logs the step's entry with its index and progress, then
 * executes it.
 */
package kd.mmc.mrp.framework.step;

public interface IMRPStep {

    /** Adds the step's entry to the run log: index is the 1-based step number, percent the run's progress. */
    void createStepLog(int index, int percent);

    /** Runs the step; a failure is thrown or left as an MRPBizException in the thread cache under "exception". */
    void execute();

    /** The step is shown in the log under the name of its node in the business plan. */
    void setStepDescByNodeName(String name);
}
