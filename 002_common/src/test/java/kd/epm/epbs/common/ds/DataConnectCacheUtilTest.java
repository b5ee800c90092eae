/*
 * Checks when DataConnectCacheUtil serves a model's data source from its cache and when it reads
 * the table again. Also checks that EncryptUtils turns stored credentials back into what was
 * encrypted.
 */
package kd.epm.epbs.common.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.EncryptUtils;

class DataConnectCacheUtilTest {
    private static final DBRoute R = DBRoute.of("epbs");

    private static void setConnect(String url) {
        DB.execute(R, "update t_epbs_datasource set fdataconnect = ? where fid = ?", new Object[]{url, 701L});
    }

    @Test
    void modelDataSourceIsLoadedOnceUntilCleared() {
        DB.execute(R, "insert into t_epbs_datasource (fid, fnumber, fdataconnect) values (?,?,?)", new Object[]{701L, "DS701", "http://a:1/x"});
        DB.execute(R, "insert into t_epbs_model (fid, fnumber, fdatasourceid) values (?,?,?)", new Object[]{702L, "M702", 701L});
        assertEquals("http://a:1/x", DataConnectCacheUtil.getDataSourceCache(null, 702L).getAddress());
        setConnect("http://b:2/x");
        // Looked up by model number rather than id, the address is still a although the row now
        // holds b, so the cached entry answers both keys.
        assertEquals("http://a:1/x", DataConnectCacheUtil.getDataSourceCache("M702", null).getAddress());
        // Clearing by data source id 701 makes the next lookup read the row again and return b.
        DataConnectCacheUtil.clearDataSourceCache(Collections.singletonList(701L));
        assertEquals("http://b:2/x", DataConnectCacheUtil.getDataSourceCache(null, 702L).getAddress());
        setConnect("http://c:3/x");
        // checkDataSource, given the data source number, likewise makes the following lookup
        // return the newer c.
        DataConnectCacheUtil.checkDataSource("DS701");
        assertEquals("http://c:3/x", DataConnectCacheUtil.getDataSourceCache(null, 702L).getAddress());
    }

    @Test
    void credentialsDecryptToWhatWasStored() {
        String stored = EncryptUtils.aesEncrypt("pass word");
        assertNotEquals("pass word", stored);
        assertEquals("pass word", EncryptUtils.aesDecrypt(stored));
        // a value typed into the data-source form is not a ciphertext and stays as it is
        assertEquals("typed", EncryptUtils.aesDecrypt("typed"));
        // A 32-character value that is not ciphertext also comes back unchanged.
        assertEquals("abcdefghijklmnopqrstuvwxyz012345", EncryptUtils.aesDecrypt("abcdefghijklmnopqrstuvwxyz012345"));
    }
}
