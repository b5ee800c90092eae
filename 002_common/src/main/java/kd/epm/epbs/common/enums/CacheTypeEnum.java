/*
 * Lists the cache kinds a caller can pick: TemporaryCache, CommonCache or ALL.
 */
package kd.epm.epbs.common.enums;

/**
 * 缓存类型
 */
public enum CacheTypeEnum {
    TemporaryCache, CommonCache, ALL
}
