/*
 * Checks the global common cache through getOrLoad, whose loader bumps a counter, so each returned
 * number tells how many loads have run so far in that test. JUnit builds a new test instance per
 * method, so the counter starts at zero in every test. The cache itself is shared, and each test
 * uses its own key names.
 */
package kd.epm.epbs.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.util.SyncCacheUtil;

class CommonCacheTest {
    private final ICache cache = GlobalCacheServiceHelper.getCommonCache();
    private final AtomicInteger loads = new AtomicInteger();

    private int load(String key) {
        return cache.getOrLoad(key, loads::incrementAndGet);
    }

    @Test
    void loadsOnceUntilTheKeyIsInvalidated() {
        assertEquals(1, load("cct_a"));
        assertEquals(1, load("cct_a"));
        cache.invalidateByKey("cct_a");
        assertEquals(2, load("cct_a"));
    }

    @Test
    void prefixInvalidationDropsEveryKeyStartingWithIt() {
        cache.put("cct_p|1", 0);
        assertEquals(1, load("cct_p|2"));
        assertEquals(2, load("cct_q"));
        cache.invalidateStartsWithKey("cct_p|");
        // cct_p|1 loads afresh as 3 instead of returning the 0 put earlier. cct_q lies outside the
        // prefix, so it still answers 2 without a load.
        assertEquals(3, load("cct_p|1"));
        assertEquals(4, load("cct_p|2"));
        assertEquals(2, load("cct_q"));
    }

    @Test
    void newerAppWideTimeMakesTheNextRequestReload() {
        assertEquals(1, load("cct_s"));
        SyncCacheUtil.updateAppCacheTime("cct_s"); // another node invalidated the key
        ThreadCache.clear(); // next request
        assertEquals(2, load("cct_s"));
        ThreadCache.clear();
        assertEquals(2, load("cct_s"));
    }
}
