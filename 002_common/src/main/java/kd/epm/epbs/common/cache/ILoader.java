/*
 * Passed to ICache.getOrLoad; load() takes no arguments, so a lambda captures what it needs.
 */
package kd.epm.epbs.common.cache;

/**
 * 缓存未命中时的装载器
 */
@FunctionalInterface
public interface ILoader<T> {
    T load();
}
