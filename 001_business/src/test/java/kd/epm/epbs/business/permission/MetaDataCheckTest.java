/*
 * Covers MetaDataCheckUtils and DmpServiceHelper. The first test writes app and entity design rows
 * on the meta route. scanData groups the entity numbers it finds by app number and then by ISV.
 * syncDB writes that map into t_epbs_metadata_check. The second test starts a stub HTTP server,
 * posts findings through DmpServiceHelper, and reads them back from the stub in posting order.
 */
package kd.epm.epbs.business.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.stub.http.StubHttpServer;
import kd.epm.epbs.business.permission.util.DmpLoginModel;
import kd.epm.epbs.business.permission.util.DmpServiceHelper;
import kd.epm.epbs.business.permission.util.MetaDataCheckUtils;

import org.junit.jupiter.api.Test;

/**
 * The scan finds model-isolated entities outside the suite's own space, the sync replaces the
 * earlier results, and findings are posted to the DMP bug service, which lists them back.
 */
class MetaDataCheckTest {

    /**
     * The XML data goes on the entity design row and the ISV on a form design row with the same
     * id, so the scan must join the two tables by id.
     */
    private static void entity(long id, String number, long appId, String isv, String data) {
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fbizappid, fdata) values (?,?,?,?)",
                new Object[]{id, number, appId, data});
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fisv) values (?,?)", new Object[]{id, isv});
    }

    @Test
    void scanFindsIsolatedEntitiesAndSyncReplacesResults() {
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber) values (?,?)", new Object[]{9001L, "bgmd"});
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber) values (?,?)", new Object[]{9002L, "myapp"});
        // Entities whose data holds a DimensionControl element count as model-isolated. Both
        // DIM_EPM_MODEL and DIM_BCM_MODEL entities are found (my_a and my_b make two); my_plain,
        // with no such element, is not.
        String model = "<x><DimensionControl>DIM_EPM_MODEL</DimensionControl></x>";
        entity(9102L, "bgmd_ext", 9001L, "isv1", model);
        entity(9103L, "my_a", 9002L, "isv1", model);
        entity(9104L, "my_b", 9002L, "isv1", "<DimensionControl>DIM_BCM_MODEL</DimensionControl>");
        entity(9105L, "my_plain", 9002L, "isv1", "<x/>");
        Map<String, Map<String, List<String>>> found = MetaDataCheckUtils.scanData();
        assertEquals(Arrays.asList("bgmd_ext"), found.get("bgmd").get("isv1"));
        assertEquals(2, found.get("myapp").get("isv1").size());
        assertFalse(found.get("myapp").get("isv1").contains("my_plain"));

        // A row under an app number the scan does not produce, used to check what the sync leaves
        // untouched.
        DB.execute(DBRoute.of("EPM"), "insert into t_epbs_metadata_check (fid, fappnum) values (?,?)", new Object[]{9201L, "error"});
        MetaDataCheckUtils.syncDB(found);
        // Syncing twice still leaves three rows (bgmd, myapp and the "error" row), so a sync
        // replaces an app's earlier row rather than appending.
        MetaDataCheckUtils.syncDB(found);
        Map<String, String> rows = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("EPM"), "select fappnum, fentitynums from t_epbs_metadata_check")) {
            ds.forEach(r -> rows.put(r.getString("fappnum"), r.getString("fentitynums")));
        }
        assertEquals(3, rows.size());
        assertTrue(rows.containsKey("error"));
        // fentitynums holds the app's entity numbers; bgmd has the single one.
        assertEquals("bgmd_ext", rows.get("bgmd"));
    }

    @Test
    void findingsArePostedToTheDmpService() throws Exception {
        // StubHttpServer.start() returns the port the stub listens on.
        String url = "http://127.0.0.1:" + StubHttpServer.start() + "/dmp";
        DmpServiceHelper dmp = new DmpServiceHelper(new DmpLoginModel(url, "app", "secret", "1", "epbs", "u1", "pic1"));
        // Each call's consumer fills the request parameters; here it sets the bug description.
        dmp.sendBugData(p -> p.put("bugdes", "my_a,my_b"));
        dmp.sendBugData(p -> p.put("bugdes", "bgmd_ext"));
        // getParams carries uid taken from the last login-model argument.
        assertEquals("pic1", dmp.getParams().get("uid"));
        // The stub answers a GET on the bug API path with the posted bugs, in order, under "data".
        try (Scanner in = new Scanner(new URL(url + "/kapi/app/dmp/DmpBugApi").openStream(), "UTF-8")) {
            JSONArray bugs = JSON.parseObject(in.useDelimiter("\\A").next()).getJSONArray("data");
            assertEquals("my_a,my_b", bugs.getJSONObject(0).getString("bugdes"));
            assertEquals("bgmd_ext", bugs.getJSONObject(1).getString("bugdes"));
        }
        // With the second and third login fields empty, sending fails with a KDBizException.
        DmpServiceHelper bad = new DmpServiceHelper(new DmpLoginModel(url, "", "", "1", "epbs", "u1", "pic1"));
        assertThrows(KDBizException.class, () -> bad.sendBugData(p -> { }));
    }
}
