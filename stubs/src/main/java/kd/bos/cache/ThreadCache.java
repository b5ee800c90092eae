// Stand-in for the host API: per-thread (per-request) cache; clear() ends the request's cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) MAP.get().get(key);
    }

    /** Returns the cached value, else loads, keeps (when not null) and returns it. */
    public static <T> T get(Object key, CacheLoader<T> loader) {
        T value = get(key);
        if (value == null) {
            value = loader.load();
            if (value != null) {
                put(key, value);
            }
        }
        return value;
    }

    public static void put(Object key, Object value) {
        MAP.get().put(key, value);
    }

    public static boolean exists(Object key) {
        return MAP.get().containsKey(key);
    }

    public static void clear() {
        MAP.get().clear();
    }
}
