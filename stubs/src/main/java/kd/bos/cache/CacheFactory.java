// Stand-in for the host API: entry to the caches (regions of in-memory caches, temp files).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private final DistributeSessionlessCache distribute = new DistributeSessionlessCache();
    private final TempFileCache tempFile = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** One cache per region and type, created on first use. */
    public LocalMemoryCache getOrCreateLocalMemoryCache(String region, String type) {
        return local.computeIfAbsent(region + "|" + type, k -> new LocalMemoryCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distribute;
    }

    public TempFileCache getTempFileCache() {
        return tempFile;
    }
}
