/*
 * String-keyed cache contract: read with or without loading, write or replace, and drop entries by
 * key, keys, prefix or all.
 */
package kd.epm.epbs.common.cache;

/**
 * 缓存接口
 */
public interface ICache {

    <T> T getOrLoad(String key, ILoader<T> loader);

    <T> T getIfPresent(String key);

    void replaceCache(String key, Object v);

    void invalidateStartsWithKey(String key);

    void invalidateByKey(String key);

    void invalidateAll();

    void put(String key, Object v);

    void invalidateByKeys(String... keys);
}
