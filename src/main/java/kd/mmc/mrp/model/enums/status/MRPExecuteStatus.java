/*
 * Status of a run, a step or a sub-step. The alias is the code stored in the run log's
 * calculatestatus and in the step entries' entryresult.
 */
package kd.mmc.mrp.model.enums.status;

public enum MRPExecuteStatus {
    FINISHED("B"),
    ERROR_STOP("C"),
    RUNNING("D"),
    MANU_STOP("E");

    private final String alias;

    MRPExecuteStatus(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
