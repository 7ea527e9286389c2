/*
 * Stand-in for the platform's sharding hint: set on the current thread until closed. The
 * stand-in database has no shards, so statements run the same with or without it.
 */
package kd.bos.xdb.hint;

import java.util.Arrays;

public class ShardingHintContext implements AutoCloseable {

    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        ShardingHintContext hint = new ShardingHintContext(table, conditions);
        CURRENT.set(hint);
        return hint;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }

    @Override
    public String toString() {
        return table + " " + Arrays.toString(conditions);
    }
}
