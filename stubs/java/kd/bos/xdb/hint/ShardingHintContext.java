/*
 * Stand-in for the platform's sharding hint: routes the statements of its scope to the shard its
 * conditions name. The stand-in database has no shards, so statements run the same with or
 * without it and the hint holds nothing.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
        // no hint to clear
    }
}
