/*
 * Stand-in for the platform's SerializationUtils: JSON text of an object and back, done with
 * fastjson at once (the text never keeps a live reference to the object).
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
