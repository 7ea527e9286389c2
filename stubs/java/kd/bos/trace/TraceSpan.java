/*
 * Stand-in for the platform's tracing span: closed at the end of the traced block.
 */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
