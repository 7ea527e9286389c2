/*
 * Stand-in for the platform's base exception: unchecked, carries an error code whose message is
 * the exception's message.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The class, the error code and the message, e.g. for the host example's output. */
    @Override
    public String toString() {
        return getClass().getName() + ": [" + errorCode.getCode() + "] " + getMessage();
    }
}
