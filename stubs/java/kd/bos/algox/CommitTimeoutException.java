/*
 * Stand-in for the platform's AlgoX error: the job could not be submitted in time. The in-memory
 * job is never queued, so nothing throws it here.
 */
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
