/*
 * Starts a local stub HTTP server as the OLAP endpoint and seeds the bgmd app type once. It then
 * opens the data-source list and edit forms with show parameters built here and checks their
 * state, the rows in t_epbs_datasource and the operation-log rows each action writes. Helpers
 * insert data sources and models straight into the tables and find list rows by id rather than
 * position, since rows from other tests share the list. Forms stack up in FormView.SHOWN, where
 * active() is the newest, and after each test every shown form is closed and the thread cache
 * cleared. Ids in the 44xxx range keep each test's rows apart.
 */
package kd.epm.epbs.formplugin.datasource;

import static kd.epm.epbs.formplugin.FormTestSupport.active;
import static kd.epm.epbs.formplugin.FormTestSupport.closeShownForms;
import static kd.epm.epbs.formplugin.FormTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.http.StubHttpServer;
import kd.epm.epbs.business.ds.DatasourceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.EncryptUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data-source list, edit form and tip form and the
 * old form ids, opened as the console opens them, with the plug-ins their form metadata names.
 */
class DataSourceFormsTest {
    private static final String OLAP = "/bos-olap-webserver/services/httpolap";
    private static String url;

    @BeforeAll
    static void seed() {
        // StubHttpServer.start returns the port it listens on, so url is a connect address that
        // answers.
        url = "http://127.0.0.1:" + StubHttpServer.start() + OLAP;
        sql("insert into t_epbs_apptype (fid, fnumber) select 44001, 'bgmd' where not exists (select 1 from t_epbs_apptype where fnumber='bgmd')");
        AppUtils.removeCache();
    }

    @AfterEach
    void closeAll() {
        closeShownForms();
        ThreadCache.clear();
    }

    /**
     * Only the first column is read, turned into text with String.valueOf.
     */
    private static List<String> query(String sql, Object... params) {
        List<String> r = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epbs"), sql, params)) {
            for (Row row : ds) {
                r.add(String.valueOf(row.get(0)));
            }
        }
        return r;
    }

    /**
     * Address and port are fixed, while the connect URL is passed on its own. User name and
     * password are stored as given, so callers pass encrypted text when the form has to decrypt
     * it.
     */
    private static void source(long id, String number, String connect, String user, String password) {
        sql("insert into t_epbs_datasource (fid, fnumber, fname, fserveraddress, fport, fdataconnect, fusername, fpassword)"
                + " values (?,?,?,'127.0.0.1','1',?,?,?)", id, number, "name " + number, connect, user, password);
    }

    /** A bgmd model using the data source, managed by the current user (so the model list finds it). */
    private static void model(long id, long dataSource) {
        sql("insert into t_bgmd_model (fid, fnumber, fname, fshownumber, fenable, freporttype, fdatasourceid) values (?,?,?,?,'1','7',?)",
                id, "M" + id, "model " + id, "S" + id, dataSource);
        sql("insert into t_bgmd_modelperm (fid, fmodelid) values (?,?)", id, id);
        sql("insert into t_bgmd_modelpermentry (fid, fentryid, fseq, feusers) values (?,?,0,1)", id, id + 1);
    }

    /**
     * Returns the output collected so far and clears it, so the next call sees only what the next
     * action printed.
     */
    private static String out() {
        String s = String.join("\n", FormView.OUT);
        FormView.OUT.clear();
        return s;
    }

    private static FormView open(FormShowParameter p, String formId) {
        p.setFormId(formId);
        return FormView.show(p, null);
    }

    /**
     * The "from" parameter lets the redirect test check that a caller's custom parameters are
     * carried to the target form.
     */
    private static FormView openList(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setCustomParam("from", "caller");
        return open(p, formId);
    }

    private static FormView openEdit(Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setPkId(pk);
        // A null pk opens the form in add-new status; any pk opens that record for editing.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(p, "epbs_datasource");
    }

    /**
     * Collects the positions of the rows whose id is among ids; with no ids the selection is
     * empty.
     */
    private static void selectById(FormView list, long... ids) {
        BillList bl = list.mainList();
        List<DynamicObject> rows = bl.getListModel().getQueryResult().getCollection();
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            for (long id : ids) {
                if (rows.get(i).getLong("id") == id) {
                    idx.add(i);
                }
            }
        }
        list.select(idx.stream().mapToInt(Integer::intValue).toArray(), null);
    }

    private static boolean listed(FormView list, String number) {
        return list.mainList().getListModel().getQueryResult().getCollection().stream().anyMatch(r -> number.equals(r.getString("number")));
    }

    @Test
    void listAddsThroughTheModalFormAndRefreshes() {
        FormView list = openList("epbs_datasource");
        // The add button opens the edit form on top of the list in add-new status, with the
        // account filled in.
        list.itemClick("toolbarap", "btn_add");
        FormView edit = active();
        assertEquals("epbs_datasource", edit.getFormId());
        assertEquals(OperationStatus.ADDNEW, edit.getFormShowParameter().getStatus());
        assertEquals("1", edit.getModel().getValue("accountid"));
        assertFalse(((String) edit.getModel().getValue("accountnumber")).isEmpty());
        edit.getModel().setValue("number", "DS44100");
        edit.getModel().setValue("serveraddress", "127.0.0.1");
        edit.getModel().setValue("port", "4410");
        edit.getModel().setValue("username", "olapuser");
        edit.getModel().setValue("password", "s3cret");
        // a record with an empty required field is refused and the form stays open
        edit.itemClick("toolbarap", "baritemsave");
        assertTrue(FormView.SHOWN.contains(edit));
        assertTrue(query("select fid from t_epbs_datasource where fnumber='DS44100'").isEmpty());
        assertEquals(1, query("select fid from t_log_operation where fbizobjid='epbs_datasource' and fopdescription='新增保存失败'").size());
        edit.getModel().setValue("name", "added");
        edit.itemClick("toolbarap", "baritemsave");
        // With the name filled in, the save succeeds and closes the form.
        assertFalse(FormView.SHOWN.contains(edit));
        // the credentials are stored encrypted, once, however many save attempts it took
        List<String> stored = query("select fusername || ',' || fpassword from t_epbs_datasource where fnumber='DS44100'");
        assertFalse(stored.get(0).contains("olapuser"));
        assertEquals("olapuser,s3cret", EncryptUtils.aesDecrypt(stored.get(0).split(",")[0]) + "," + EncryptUtils.aesDecrypt(stored.get(0).split(",")[1]));
        // After the edit form closes, the list is the active view again and has reloaded, so the
        // new row is listed.
        assertEquals(list, active());
        assertTrue(listed(list, "DS44100"));
        assertEquals("[http://127.0.0.1:4410" + OLAP + "]", query("select fdataconnect from t_epbs_datasource where fnumber='DS44100'").toString());
        assertEquals(1, query("select fid from t_log_operation where fbizobjid='epbs_datasource' and fopdescription like 'DS44100 added%'").size());

        // A model in t_epbs_model points at 44109, which fills the connection cache with the stub
        // URL.
        source(44109L, "DS44109", url, "", "");
        sql("insert into t_epbs_model (fid, fnumber, fdatasourceid) values (44209, 'M44209', 44109)");
        assertEquals(url, DataConnectCacheUtil.getDataSourceCache(null, 44209L).getAddress());
        // The change is written straight to the table, so neither the loaded list nor the cache
        // knows about it until the refresh.
        sql("update t_epbs_datasource set fdataconnect='http://127.0.0.9:4409' where fid=44109");
        assertFalse(listed(list, "DS44109"));
        list.itemClick("toolbarap", "btn_refresh");
        assertTrue(listed(list, "DS44109"));
        // the refresh drops the cached connection data
        assertEquals("http://127.0.0.9:4409", DataConnectCacheUtil.getDataSourceCache(null, 44209L).getAddress());
    }

    @Test
    void deleteNeedsTheGrantOneRowAndNoModel() {
        // 44111 is used by model 44211, while 44112 is used by no model.
        source(44111L, "DS44111", url, "", "");
        source(44112L, "DS44112", url, "", "");
        model(44211L, 44111L);
        FormView list = openList("epbs_datasource");
        selectById(list, 44112L);
        // Without a delete grant the delete is refused with a no-permission message and the row
        // stays.
        list.itemClick("toolbarap", "btn_del");
        assertTrue(out().contains("您没有删除数据源的操作权限"));
        assertEquals(1, query("select fid from t_epbs_datasource where fid=44112").size());

        // The grant row lets user 1 pass the delete check; the finally block removes it so later
        // tests see no grant.
        sql("insert into t_perm_grant (fid, fuserid, fappid, fentitynum, fpermitemid) values (44911, 1, '11H66HLOX4IC', 'epbs_datasource', '4715e1f1000000ac')");
        try {
            // Selecting no row and selecting two rows both get the "select exactly one record"
            // message.
            selectById(list);
            list.itemClick("toolbarap", "btn_del");
            assertTrue(out().contains("请选择一条记录,且只能选择一条记录"));
            selectById(list, 44111L, 44112L);
            list.itemClick("toolbarap", "btn_del");
            assertTrue(out().contains("请选择一条记录,且只能选择一条记录"));

            selectById(list, 44111L);
            list.itemClick("toolbarap", "btn_del");
            // A source in use is not deleted. A tip form lists each model that uses it by show
            // number and name, under a title that counts them.
            FormView tip = active();
            assertEquals("ebps_entrygridtip", tip.getFormId());
            assertEquals("数据源被1个体系引用，不能删除！", tip.getControl("title").show());
            assertEquals(1, tip.getModel().getEntryRowCount("tip"));
            assertEquals("S44211", tip.getModel().getValue("number", 0));
            assertEquals("model 44211", tip.getModel().getValue("name", 0));
            tip.close();
            assertEquals(1, query("select fid from t_epbs_datasource where fid=44111").size());

            // The unused source is deleted, and the list is refreshed with its selection cleared.
            // The log text is number, name and a success phrase.
            selectById(list, 44112L);
            list.itemClick("toolbarap", "btn_del");
            assertTrue(query("select fid from t_epbs_datasource where fid=44112").isEmpty());
            assertFalse(listed(list, "DS44112"));
            assertTrue(list.mainList().getSelectedRows().isEmpty());
            assertEquals(1, query("select fid from t_log_operation where fopdescription=?", "DS44112 name DS44112，删除成功").size());
        } finally {
            sql("delete from t_perm_grant where fid=44911");
        }
    }

    @Test
    void editShowsDecryptedCredentialsAndLocksAUsedSource() {
        // Credentials are stored AES-encrypted and appear decrypted in the form.
        source(44121L, "DS44121", url, EncryptUtils.aesEncrypt("olapuser"), EncryptUtils.aesEncrypt("s3cret"));
        model(44221L, 44121L);
        FormView edit = openEdit(44121L);
        assertEquals("olapuser", edit.getModel().getValue("username"));
        assertEquals("s3cret", edit.getModel().getValue("password"));
        // A source used by a model opens with save and the address field disabled.
        assertTrue(edit.state().get("(disabled)").contains("baritemsave"));
        assertTrue(edit.state().get("(disabled)").contains("serveraddress"));
        edit.close();

        source(44122L, "DS44122", url, "u", "p");
        edit = openEdit(44122L);
        assertFalse(edit.state().get("(disabled)").contains("baritemsave"));
        edit.getModel().setValue("port", "4412");
        edit.itemClick("toolbarap", "baritemsave");
        assertFalse(FormView.SHOWN.contains(edit));
        // Changing the port rebuilds the stored connect URL on save.
        assertEquals("[http://127.0.0.1:4412" + OLAP + "]", query("select fdataconnect from t_epbs_datasource where fid=44122").toString());
        assertEquals(1, query("select fid from t_log_operation where fopdescription like 'DS44122 %'").size());
    }

    @Test
    void testButtonSaysConnectedFailedOrAsksForTheField() {
        source(44131L, "DS44131", url, "u", "p");
        // The port in the URL is replaced by 1, so the connection attempt fails.
        source(44132L, "DS44132", url.replaceFirst(":\\d+/", ":1/"), "u", "p");
        // An empty user name makes the test button ask for the required field instead of
        // connecting.
        source(44133L, "DS44133", url, "", "p");
        openEdit(44131L).click("baritemtest");
        assertTrue(out().contains("success: 连接成功。"));
        openEdit(44132L).click("baritemtest");
        assertTrue(out().contains("tip: 连接失败。"));
        openEdit(44133L).click("baritemtest");
        assertTrue(out().contains("tip: 必录项不能为空。"));
        // Across the three sources, exactly one log row for the verify operation is written.
        assertEquals(1, query("select fid from t_log_operation where fopname='验证' and fopdescription like 'DS4413%'").size());
    }

    @Test
    void webApiChangeShowsInListAndForm() {
        // This row has no connect URL or credentials.
        sql("insert into t_epbs_datasource (fid, fnumber, fserveraddress, fport, faccountid) values (44141, 'DS44141', '10.0.0.1', '1', '1')");
        // updateDataSource is called without an id; afterwards row 44141 shows the new address,
        // port, connect URL and user.
        DatasourceHelper.updateDataSource("127.0.0.9", "4414", "apiuser", "apipass");
        FormView list = openList("epbs_datasource");
        assertTrue(list.mainList().getListModel().getQueryResult().getCollection().stream().anyMatch(r -> r.getLong("id") == 44141L && "4414".equals(r.getString("port"))));
        FormView edit = openEdit(44141L);
        assertEquals("127.0.0.9", edit.getModel().getValue("serveraddress"));
        assertEquals("http://127.0.0.9:4414" + OLAP, edit.getModel().getValue("dataconnect"));
        assertEquals("apiuser", edit.getModel().getValue("username"));
    }

    @Test
    void oldFormIdsLandOnTheirTargetsWithTheCallersParameters() {
        // Each old list form id opens the epbs_datasource list instead, keeping the caller's
        // custom parameters, and no view under the old id stays open.
        for (String old : new String[]{"epm_datasource", "bcm_datasourceedit"}) {
            openList(old);
            FormView v = active();
            assertEquals("epbs_datasource", ((ListShowParameter) v.getFormShowParameter()).getBillFormId());
            assertTrue(v.isListView());
            assertEquals("caller", v.getFormShowParameter().getCustomParam("from"));
            assertTrue(FormView.SHOWN.stream().noneMatch(x -> old.equals(x.getFormId())));
            v.close();
        }
        model(44251L, 0L); // the parameter list opens for a model manager only
        // Each pair maps an old form id to the form that opens in its place; the epbs_olap_log
        // targets also get type "1".
        String[][] forms = {{"eb_param_setting", "epbs_param_setlist"}, {"eb_olapdataauditlog", "epbs_olap_log"}, {"bcm_audit_log", "epbs_olap_log"}};
        for (String[] f : forms) {
            FormShowParameter p = new BaseShowParameter();
            p.setCustomParam("from", "caller");
            open(p, f[0]);
            assertEquals(f[1], active().getFormId());
            assertEquals("caller", active().getFormShowParameter().getCustomParam("from"));
            assertEquals(f[1].equals("epbs_olap_log") ? "1" : null, active().getFormShowParameter().getCustomParam("type"));
            active().close();
        }
    }
}
