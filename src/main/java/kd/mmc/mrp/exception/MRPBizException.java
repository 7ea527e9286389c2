/*
 * A business error of an MRP run, carrying its error code and user message. Steps throw it or
 * park it in the thread cache under "exception"; the run then ends as an error stop.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class MRPBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public MRPBizException(ErrorCode errorCode) {
        super(errorCode);
    }
}
