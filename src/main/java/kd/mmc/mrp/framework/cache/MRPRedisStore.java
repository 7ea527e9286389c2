/*
 * The distributed key/value store of one run, kept in memory: plain values and hashes. Values
 * keep their type; mapGetAll hands out a copy the caller may change.
 */
package kd.mmc.mrp.framework.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MRPRedisStore {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> maps = new ConcurrentHashMap<>();

    /** Stores the value, replacing the old one; null removes the key. */
    public void set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The stored value, or null when the key was never set. */
    public Object get(String key) {
        return values.get(key);
    }

    /** Puts every entry into the hash of the key. */
    public void mapMSet(String key, Map<String, ?> entries) {
        Map<String, Object> map = maps.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        entries.forEach((k, v) -> {
            if (v != null) {
                map.put(k, v);
            }
        });
    }

    /** A copy of the hash of the key; empty when there is none. */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> mapGetAll(String key) {
        Map<String, Object> map = maps.get(key);
        return map == null ? new HashMap<>() : new HashMap<>((Map<String, V>) map);
    }
}
