/*
 * Stand-in for the platform's logger interface.
 */
package kd.bos.logging;

public interface Log {

    /** Logs at info level; "{}" placeholders are filled with args in order. */
    void info(String msg, Object... args);

    void warn(String msg);

    void error(String msg, Throwable t);
}
