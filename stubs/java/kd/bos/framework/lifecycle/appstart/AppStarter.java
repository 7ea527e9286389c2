/*
 * Stand-in for the platform's app-start marker: a Service that the platform starts with the app.
 */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
}
