/*
 * Writes the step entries of a run log: one entry per step with its sub-step entries. A recorder
 * belongs to one step; a recorder made before its step started writes to the step that the
 * calling thread runs.
 */
package kd.mmc.mrp.framework;

import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public interface IMRPExecuteLogRecorder {

    /** Clears the log's step entries and marks it running before the first step. */
    void initMRPRunLog();

    /** Adds the entry of step stepIdx (1-based), binds this recorder to it and sets the run progress. */
    void createStepLog(int stepIdx, String desc, int percent);

    /** The index of this recorder's step. */
    int getLogIdx();

    void updateStepLog(String field, Object value);

    void createSubStepLog(int subStepIdx, String desc, int stepIdx);

    /** Sets a field of sub-step subStepIdx of this recorder's step. */
    void updateSubStepLog(int subStepIdx, String field, Object value);

    /** Saves the run log with its entries; true for the last save of the run. */
    void saveStepLog(boolean end);

    /** Writes the run's final status, the progress (100 when finished), the message and the end time, and saves. */
    void endRunLog(MRPExecuteStatus status, String message);
}
