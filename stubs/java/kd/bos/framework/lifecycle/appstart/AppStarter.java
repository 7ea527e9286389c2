/*
 * Stand-in for the platform's app-start marker: an app's class that also implements Service, and
 * that the platform starts with the app, carries it.
 */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
}
