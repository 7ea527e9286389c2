/*
 * Stand-in for the platform's AlgoX error: the running job went past its timeout.
 */
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RunningTimeoutException(String message) {
        super(message);
    }
}
