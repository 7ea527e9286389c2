/*
 * Stand-in for the platform's tracer: no tracing backend here, so a span does nothing.
 */
package kd.bos.trace;

public class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String spanName, String operation) {
        return () -> {
        };
    }
}
