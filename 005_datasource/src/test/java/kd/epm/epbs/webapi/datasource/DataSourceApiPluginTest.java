/*
 * Seeds one data source row for the request's account, then calls
 * DataSourceApiPlugin.doCustomService three times: with a full parameter map, with an empty
 * password, and with the port removed. After the success it checks the address, the derived
 * connection URL and the AES-encrypted credentials. It checks each failure's message. Last, it
 * counts the operation-log rows for epbs_datasource.
 */
package kd.epm.epbs.webapi.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.EncryptUtils;

import org.junit.jupiter.api.Test;

/**
 * The web API points the account's data source at a new server, storing the credentials
 * encrypted; a call missing a field fails with its message. Only the change is written to the operation log.
 */
class DataSourceApiPluginTest {

    /**
     * Counts the log rows by stepping through the DataSet, since only their number matters.
     */
    private static int logRows() {
        try (DataSet ds = DB.queryDataSet("test", DBRoute.base, "select fid from t_log_operation where fbizobjid='epbs_datasource'")) {
            int n = 0;
            for (; ds.hasNext(); ds.next()) {
                n++;
            }
            return n;
        }
    }

    @Test
    void updatesTheDataSourceOrAnswersTheFailure() {
        // faccountid is the current request's account id, so the plug-in finds this row for that
        // account.
        DB.execute(DBRoute.of("EPM"), "insert into t_epbs_datasource (fid, fnumber, fserveraddress, fport, faccountid)"
                + " values (?,?,?,?,?)", new Object[]{3001L, "DS1", "10.0.0.1", "8000", RequestContext.get().getAccountId()});
        Map<String, Object> params = new HashMap<>();
        params.put("serveraddress", "127.0.0.1");
        params.put("port", "9090");
        params.put("username", "olap");
        params.put("password", "s3cret");
        params.put("userId", "mc");
        ApiResult ok = new DataSourceApiPlugin().doCustomService(params);
        assertTrue(ok.getSuccess());
        DynamicObject ds = QueryServiceHelper.queryOne("epbs_datasource", "serveraddress,port,dataconnect,username,password",
                new QFilter("id", "=", 3001L).toArray());
        assertEquals("127.0.0.1", ds.getString("serveraddress"));
        assertEquals("http://127.0.0.1:9090/bos-olap-webserver/services/httpolap", ds.getString("dataconnect"));
        // The user name and password are stored encrypted, and EncryptUtils.aesDecrypt turns them
        // back into olap and s3cret.
        assertNotEquals("s3cret", ds.getString("password"));
        assertEquals("s3cret", EncryptUtils.aesDecrypt(ds.getString("password")));
        assertEquals("olap", EncryptUtils.aesDecrypt(ds.getString("username")));

        // An empty password fails with the message that address, port, user name and password must
        // all be filled.
        params.put("password", "");
        ApiResult empty = new DataSourceApiPlugin().doCustomService(params);
        assertFalse(empty.getSuccess());
        assertEquals("服务地址、端口、用户名和密码均不能为空。", empty.getMessage());
        // A missing key fails as well; the test pins only that some message is given.
        params.remove("port");
        ApiResult missing = new DataSourceApiPlugin().doCustomService(params);
        assertFalse(missing.getSuccess());
        assertNotNull(missing.getMessage());
        // Of the three calls, only the successful update left a log row.
        assertEquals(1, logRows());
    }
}
