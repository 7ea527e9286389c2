/*
 * Stand-in for the platform's SerializationUtils: JSON text of an object and back, done with
 * fastjson at once (the text never keeps a live reference to the object). As on the platform, the
 * numbers of a map read back are BigDecimal.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = JSON.parseObject(json, type);
        if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> v instanceof Number ? new BigDecimal(v.toString()) : v);
        }
        return value;
    }
}
