package kd.epm.epbs.common.util;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 * 缓存时间戳：本机缓存记录装载时间，应用（分布式）缓存记录失效时间；本机时间落后即需重新装载
 */
public class SyncCacheUtil {
    private static final String TIME_SUFFIX = "#epbs_cache_time";
    private static final AtomicLong CLOCK = new AtomicLong();
    private static final DistributeSessionlessCache APP_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * Strictly increasing, so a load and an invalidation in the same millisecond stay ordered.
     */
    private static long now() {
        return CLOCK.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis()));
    }

    public static void updateLocalCacheTime(LocalMemoryCache cache, String key) {
        cache.put(key + TIME_SUFFIX, now());
    }

    public static long getTimeFromLocalCache(LocalMemoryCache cache, String key) {
        Long time = cache.get(key + TIME_SUFFIX);
        return time == null ? 0L : time;
    }

    public static void updateAppCacheTime(String key) {
        APP_CACHE.put(appKey(key), now());
    }

    public static long getTimeFromAppCache(String key) {
        Long time = APP_CACHE.get(appKey(key));
        return time == null ? 0L : time;
    }

    private static String appKey(String key) {
        return "epbs_cache_time|" + CacheKeyUtil.getAcctId() + "|" + key;
    }
}
