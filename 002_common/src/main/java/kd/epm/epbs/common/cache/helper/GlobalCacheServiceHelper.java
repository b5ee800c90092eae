/*
 * Routes cache calls to the per-account common or temporary cache supplied by CacheGenFactory.
 * Node lookups lowercase the key. Except in the fix-key variant, they also prefix it with an id
 * generated once per thread cache scope, so entries written under one prefix are not found under
 * another.
 */
package kd.epm.epbs.common.cache.helper;

import java.util.Locale;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.ILoader;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.enums.CacheTypeEnum;

/**
 * 通用缓存与临时缓存的访问入口
 */
@SuppressWarnings("unchecked")
public class GlobalCacheServiceHelper {
    private static final DistributeSessionlessCache REDIS_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    private static Log log = LogFactory.getLog(GlobalCacheServiceHelper.class);

    public static String getOrCreateCacheKey() {
        // The generated id is kept in ThreadCache, so repeated calls in the same scope return the
        // same prefix.
        return ThreadCache.get("cache_node_prefix", () -> DBServiceHelper.genStringId());
    }

    private static String packKey(String prefix, String key) {
        // Example: prefix a1 and key node1 give a1|node1.
        return prefix + "|" + key;
    }

    public static <T> T getOrLoadFromCommonCache(String key, ILoader<T> loader) {
        return CacheGenFactory.getCommonCache().getOrLoad(key, loader);
    }


    public static String getEncoderKey(String key) {
        return key;
    }

    /**
     * 用于加载节点的数据
     */
    public static <T> T getOrLoadNode(String key, ILoader<T> loader) {
        // Example: key Dim.Acct becomes <prefix>|dim.acct, so lookups ignore case within the
        // current prefix.
        return CacheGenFactory.getTemporaryCache().getOrLoad(packKey(GlobalCacheServiceHelper.getOrCreateCacheKey(), key.toLowerCase(Locale.ENGLISH)), loader);
    }

    public static <T> T getOrLoadNodeFixKey(String key, ILoader<T> loader) {
        // Adds no prefix, so the entry is shared across threads for the account.
        return CacheGenFactory.getTemporaryCache().getOrLoad(key.toLowerCase(Locale.ENGLISH), loader);
    }


    public static <T> T getIfPresent(String key) {
        return CacheGenFactory.getTemporaryCache().getIfPresent(packKey(GlobalCacheServiceHelper.getOrCreateCacheKey(), key.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * The key is passed through unchanged, with no lowercasing and no prefix, so it must match the
     * stored key exactly, for instance the packed form used for node entries.
     */
    public static void invalidateCacheByKey(String key) {
        CacheGenFactory.getTemporaryCache().invalidateByKey(key);
    }

    public static ICache getCache(CacheTypeEnum cacheType) {
        if (CacheTypeEnum.CommonCache == cacheType) {
            return CacheGenFactory.getCommonCache();
        } else if (CacheTypeEnum.TemporaryCache == cacheType) {
            return CacheGenFactory.getTemporaryCache();
        } else {
            // A null cache type, or any type other than the two handled above, is rejected with a
            // RuntimeException that names it.
            throw new RuntimeException(String.format("not support cache type %s", cacheType == null ? "null" : cacheType.toString()));
        }
    }


    public static ICache getCommonCache() {
        return getCache(CacheTypeEnum.CommonCache);
    }

    public static ICache getTemporaryCache() {
        return getCache(CacheTypeEnum.TemporaryCache);
    }

}
