/*
 * Stand-in for the platform's logger factory: loggers named after the class that write one line
 * per message to stderr (errors with their stack trace).
 */
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                for (Object arg : args) {
                    int at = msg.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    msg = msg.substring(0, at) + arg + msg.substring(at + 2);
                }
                System.err.println("[INFO] " + name + ": " + msg);
            }

            @Override
            public void warn(String msg) {
                System.err.println("[WARN] " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                System.err.println("[ERROR] " + name + ": " + msg);
                t.printStackTrace();
            }
        };
    }
}
