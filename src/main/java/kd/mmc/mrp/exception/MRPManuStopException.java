/*
 * Thrown when the user stopped the run (or its environment was shut down); the run then ends as a
 * manual stop instead of an error.
 */
package kd.mmc.mrp.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class MRPManuStopException extends MRPBizException {

    private static final long serialVersionUID = 1L;

    public MRPManuStopException() {
        super(new ErrorCode("MRP_MANU_STOP",
                ResManager.loadKDString("运算已被手工终止。", "MRPManuStopException_0", "mmc-mrp-mservice-controlnode")));
    }
}
