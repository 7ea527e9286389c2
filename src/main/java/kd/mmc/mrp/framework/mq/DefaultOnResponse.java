/*
 * Collects the answers of the calc nodes: each answer carries counts by name (REQUIRE_COUNT,
 * DETAIL_COUNT, RESPONSE_DATA_COUNT, ...), which are summed here until a step resets them.
 */
package kd.mmc.mrp.framework.mq;

import java.util.HashMap;
import java.util.Map;

public class DefaultOnResponse {

    private final Map<String, Integer> statsCount = new HashMap<>(16);

    /** Sets the named counters to 0, before a step publishes its events. */
    public synchronized void resetStatsCount(String... keys) {
        for (String key : keys) {
            statsCount.put(key, 0);
        }
    }

    /** The sum of the counts the answers reported under the key since its last reset. */
    public synchronized int getStatsCount(String key) {
        return statsCount.getOrDefault(key, 0);
    }

    /** Adds the counts of one answer. */
    public synchronized void addStatsCount(Map<String, Integer> counts) {
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            statsCount.merge(entry.getKey(), entry.getValue(), Integer::sum);
        }
    }
}
