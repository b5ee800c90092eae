/*
 * Gets or creates the local memory cache named "epbs-common" for the current account id and hands
 * it to the base class.
 */
package kd.epm.epbs.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 * 通用缓存：按账套的单机内存缓存
 */
public class CommonLocalMemoryCache extends AbstractLocalMemoryCache {
    public CommonLocalMemoryCache() {
        super(CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "epbs-common"));
    }
}
