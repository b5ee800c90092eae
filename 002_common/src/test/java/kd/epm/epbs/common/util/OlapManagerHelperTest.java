/*
 * Starts a stub OLAP HTTP server, stores a data source pointing at it with an encrypted user and
 * password, and links cube model CUBE401 to that data source. A create-cube command is sent
 * through the connection OlapManagerHelper returns, then looked up on the server to read the user
 * it arrived with.
 */
package kd.epm.epbs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.stub.http.StubHttpServer;
import kd.bos.util.HttpClientUtils;

/** The OLAP connection of a cube comes from its model's data source, credentials decrypted. */
class OlapManagerHelperTest {

    @Test
    void cubeConnectionUsesModelDataSourceWithDecryptedCredentials() throws Exception {
        String url = "http://127.0.0.1:" + StubHttpServer.start() + "/bos-olap-webserver/services/httpolap";
        DB.execute(DBRoute.of("epbs"), "insert into t_epbs_datasource (fid, fnumber, fdataconnect, fusername, fpassword) values (?,?,?,?,?)",
                new Object[]{401L, "DS401", url, EncryptUtils.aesEncrypt("olapuser"), EncryptUtils.aesEncrypt("secret")});
        DB.execute(DBRoute.of("epbs"), "insert into t_epbs_model (fid, fnumber, fdatasourceid, fappnum) values (?,?,?,?)",
                new Object[]{402L, "CUBE401", 401L, "bgmd"});

        // The connection is found by the cube's model number, which leads to data source 401 with
        // its address and credentials.
        OlapConnection conn = OlapManagerHelper.getOlapConnection("CUBE401");
        conn.Open();
        MetadataCommandInfo info = new MetadataCommandInfo();
        info.setAction(CommandTypes.create);
        info.setMetadataType(MetadataTypes.Cube);
        info.setName("CUBE401");
        new OlapCommand(conn, info).executeNonQuery();
        conn.Close();
        // the server keeps each command with the user that sent it
        String user = null;
        // Transaction ids 1 to 49 are tried in turn until the server reports a user for a
        // commandQuery on the catalog.
        for (int id = 1; user == null && id < 50; id++) {
            user = JSON.parseObject(HttpClientUtils.postjson(url, Collections.emptyMap(), new JSONObject().fluentPut("type", "commandQuery")
                    .fluentPut("catalog", "CUBE401").fluentPut("transactionId", String.valueOf(id)).toJSONString())).getString("user");
        }
        // Getting the plain user name shows the stored ciphertext was decrypted before it was
        // sent.
        assertEquals("olapuser", user);

        // A cube number with no model row raises KDBizException.
        assertThrows(KDBizException.class, () -> OlapManagerHelper.getOlapConnection("NO_SUCH_CUBE"));
    }
}
