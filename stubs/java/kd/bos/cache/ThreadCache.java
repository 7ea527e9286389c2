/*
 * Stand-in for the platform's per-thread cache: values that code running earlier on the same
 * thread stored under a key.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
