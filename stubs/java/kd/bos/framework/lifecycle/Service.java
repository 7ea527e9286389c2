/*
 * Stand-in for the platform's service lifecycle: what the platform calls on an app's service.
 */
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
