/*
 * Hands out one common cache and one temporary cache per account id from CacheKeyUtil. Each is
 * created lazily with computeIfAbsent, so concurrent first calls for the same account get the same
 * instance. The instances stay in the static maps for the life of the process.
 */
package kd.epm.epbs.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.epm.epbs.common.cache.CommonLocalMemoryCache;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.TemporaryCache;

/**
 * 按账套缓存的通用缓存与临时缓存实例
 */
public class CacheGenFactory {

    private static final Map<String, ICache> commonCacheFactory = new ConcurrentHashMap<>();
    private static final Map<String, ICache> temporaryCacheFactory = new ConcurrentHashMap<>();

    public static ICache getCommonCache() {
        return commonCacheFactory.computeIfAbsent(CacheKeyUtil.getAcctId(), key -> new CommonLocalMemoryCache());
    }

    public static ICache getTemporaryCache() {
        return temporaryCacheFactory.computeIfAbsent(CacheKeyUtil.getAcctId(), key -> new TemporaryCache());
    }

}
