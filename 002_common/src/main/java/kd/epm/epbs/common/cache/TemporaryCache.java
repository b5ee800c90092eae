/*
 * Binds to the local memory cache named epbs-temporary for the account current at construction, so
 * each instance stays on that account.
 */
package kd.epm.epbs.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 * 临时缓存：按账套的单机内存缓存，存放树节点等临时数据
 */
public class TemporaryCache extends AbstractLocalMemoryCache {
    public TemporaryCache() {
        super(CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "epbs-temporary"));
    }
}
