/*
 * Stand-in for the platform's thread pools: a real executor on daemon threads. For the host and
 * tests, awaitIdle waits until every task submitted here has ended.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final AtomicInteger THREAD_SEQ = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pool-" + THREAD_SEQ.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private static final Object LOCK = new Object();
    private static int running;

    private ThreadPools() {
    }

    public static void executeOnce(String taskName, Runnable task) {
        submit(taskName, task, null);
    }

    /** Like executeOnce, with the caller's request context on the task's thread. */
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        submit(taskName, task, RequestContext.get());
    }

    /** Waits until every task submitted here has ended; false when the time ran out first. */
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (running > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private static void submit(String taskName, Runnable task, RequestContext ctx) {
        synchronized (LOCK) {
            running++;
        }
        POOL.execute(() -> {
            Thread thread = Thread.currentThread();
            String poolName = thread.getName();
            thread.setName(taskName);
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("[ERROR] ThreadPools: task " + taskName + " failed");
                t.printStackTrace();
            } finally {
                RequestContext.set(null);
                thread.setName(poolName);
                synchronized (LOCK) {
                    running--;
                    LOCK.notifyAll();
                }
            }
        });
    }
}
