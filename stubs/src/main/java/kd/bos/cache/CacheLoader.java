// Stand-in for the host API: loads a value on a cache miss.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}
