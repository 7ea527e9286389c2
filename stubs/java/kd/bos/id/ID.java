/*
 * Stand-in for the platform's ID service: globally unique long keys, counting up from
 * 1,000,000,000 so they never meet the ids of the demo data.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }
}
