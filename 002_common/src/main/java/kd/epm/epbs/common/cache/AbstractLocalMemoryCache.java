/*
 * Caches values on one node in three layers: a per-thread LRU map, the wrapped LocalMemoryCache,
 * and SyncCacheUtil timestamps for the local copy and for the shared app cache. getOrLoad tries
 * the LRU first, then the local cache, and reloads through the loader when the local copy is
 * missing or older than the app time. Writes and invalidations update these layers and bump
 * timestamps so that other nodes see their copies as stale. The lock-guarded cacheKeys set records
 * keys so that prefix invalidation can find them.
 */
package kd.epm.epbs.common.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.LRUCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.util.SyncCacheUtil;

/**
 * @Description 单机内存缓存api
 */
public abstract class AbstractLocalMemoryCache implements ICache {
    private final LocalMemoryCache cache;
    /**
     * Holds only keys stored through this instance, and it is the only place prefix matches are
     * searched. Keys written straight into the wrapped cache are therefore missed by
     * invalidateStartsWithKey.
     */
    private Set<String> cacheKeys = new HashSet<>();
    private ReentrantLock lock = new ReentrantLock();
    protected static Log log = LogFactory.getLog(AbstractLocalMemoryCache.class);

    /**
     * Capacity handed to a new thread LRU when getLocalLRUCache creates one.
     */
    private int maxLruSize = 50;

    protected AbstractLocalMemoryCache(LocalMemoryCache cache) {
        this.cache = cache;
    }


    @Override
    public <T> T getOrLoad(final String key, final ILoader<T> loader) {
      //首先从线程内LRU中取,效率较高
        Object lruValue = getLocalLRUCache().get(key);
        // An LRU hit returns without any timestamp check, so this thread keeps its copy even after
        // the app time is bumped elsewhere.
        if (lruValue != null) {
            return (T) lruValue;
        }
        //从Cache中取，如果取不到就重新装载
        T value = cache.get(key);
        // 对比时间戳和redis的时间，如果为null或者检查出落后就重新装载
        if (value == null || checkNotLatest(key)) {
            value = loader.load();
            cache.put(key, value);
            SyncCacheUtil.updateLocalCacheTime(cache, key);
            log.info(String.format("load key:%s data", key));
        }
        //放入LRU线程变量Map中
        lockOperation(() -> cacheKeys.add(key));
        getLocalLRUCache().put(key, value);

        return value;

    }

    public boolean checkNotLatest(String key){
        return SyncCacheUtil.getTimeFromLocalCache(cache,key) < SyncCacheUtil.getTimeFromAppCache(key);
    }

    /**
     * 获取缓存的值，无论有无
     *
     * @param key 键值
     * @return 如果已经有缓存则返回缓存值，否则为null
     */
    @Override
    public <T> T getIfPresent(final String key) {
        return cache.get(key);
    }

    /**
     * 覆盖掉指定的key的缓存值
     *
     * @param key 键值
     * @param v   结果
     */
    @Override
    public void replaceCache(final String key, final Object v) {
        cache.remove(key);
        cache.put(key, v);
        lockOperation(() -> cacheKeys.add(key));
        getLocalLRUCache().put(key, v);
        // Bumping the app time makes every other node's copy older than it, so their next
        // getOrLoad reloads. Plain put only refreshes the local time.
        SyncCacheUtil.updateAppCacheTime(key);
        SyncCacheUtil.updateLocalCacheTime(cache,key);
    }

    /**
     * 清除以key开头的缓存
     *
     * @param key 开头的key
     */
    @Override
    public void invalidateStartsWithKey(String key) {
        lockOperation(() -> {
            List<String> removeKeys = new ArrayList<>();
            // The exact key is removed even when it is not tracked, but its app time is bumped
            // only if cacheKeys holds it.
            removeKeys.add(key);//完成key也删除
            cacheKeys.forEach(k -> {
                if (k.startsWith(key)) {
                    removeKeys.add(k);
                    SyncCacheUtil.updateAppCacheTime(k);
                }
            });
            if (!removeKeys.isEmpty()) {
                cache.remove(removeKeys.toArray(new String[0]));
                removeKeys.forEach(k -> { cacheKeys.remove(k); getLocalLRUCache().remove(k); });
            }
        });
    }


    /**
     * 清楚指定的key的缓存
     *
     * @param key 缓存key
     */
    @Override
    public void invalidateByKey(String key) {
        lockOperation(() -> {
            cacheKeys.remove(key);
        });
        cache.remove(key);
        SyncCacheUtil.updateAppCacheTime(key);
        getLocalLRUCache().remove(key);
    }

    /**
     * 清除所有缓存
     */
    @Override
    public void invalidateAll() {
        // Only this node's structures are emptied, and no app timestamps change.
        lockOperation(() -> {
                    cacheKeys.clear();
                }
        );
        cache.clear();
        getLocalLRUCache().evictAll();
    }

    /**
     * 存入缓存
     *
     * @param key 缓存key
     * @param v   value
     */
    @Override
    public void put(String key, Object v) {
        cache.put(key, v);
        SyncCacheUtil.updateLocalCacheTime(cache,key);
        lockOperation(() -> cacheKeys.add(key));
        getLocalLRUCache().put(key, v);
    }

    /**
     * 清除缓存
     *
     * @param keys 缓存key
     */
    @Override
    public void invalidateByKeys(String... keys) {
        cache.remove(keys);
        lockOperation(() -> {
                    Arrays.asList(keys).forEach(e -> cacheKeys.remove(e));
                }
        );
        for (String e : keys) {
            getLocalLRUCache().remove(e); //LRU中的缓存也要清除
            SyncCacheUtil.updateAppCacheTime(e); //更新app的缓存时间
        }
    }

    public int getMaxLruSize() {
        return maxLruSize;
    }

    public void setMaxLruSize(int maxLruSize) {
        this.maxLruSize = maxLruSize;
    }


    private void lockOperation(IOperation opt) {
        try {
            lock.lock();
            opt.operateEvent();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The LRU is fetched under one fixed name rather than one per instance.
     */
    private LRUCache<String, Object> getLocalLRUCache() {
        return ThreadCache.get("local-cache-epbs", () -> new LRUCache<String, Object>(getMaxLruSize()));
    }

}
