/*
 * Stand-in for the platform's request context: the current user. The host sets it with
 * setCurrUser; a pool task started by ThreadPools.executeOnceIncludeRequestContext gets the
 * caller's context on its thread.
 */
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext hostContext = new RequestContext(0L);
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;

    private RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The context set on this thread, else the one the host set. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : hostContext;
    }

    /** Sets the context of this thread (null: back to the host's); used by ThreadPools. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** For the host: the user that every request runs as. */
    public static void setCurrUser(long userId) {
        hostContext = new RequestContext(userId);
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
