// Stand-in for the host API: in-process key/value cache of one region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object> map = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return key == null ? null : (T) map.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void remove(String... keys) {
        for (String k : keys) {
            if (k != null) {
                map.remove(k);
            }
        }
    }

    public void clear() {
        map.clear();
    }
}
