package kd.epm.eb.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.http.StubHttpServer;
import kd.bos.util.HttpClientUtils;
import kd.epm.eb.common.f7.BgmdMemberF7Parameter;
import kd.epm.epbs.common.util.AppUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J15, J16, J18: epbs_olap_log (audit and trace) with this app's dimension page, the member F7 list
 * and the member range F8, worked as the console does on data in the database and the stand-in
 * servers.
 */
class OlapLogJobsTest {
    @BeforeAll
    static void seed() throws Exception {
        String base = "http://127.0.0.1:" + StubHttpServer.start();
        System.setProperty("epbs.es.url", base + "/es");
        String olap = base + "/bos-olap-webserver/services/httpolap";
        sql("insert into t_epbs_apptype (fid, fnumber) select 91000, 'bgmd' where not exists (select 1 from t_epbs_apptype where fnumber='bgmd')");
        AppUtils.removeCache();
        sql("insert into t_epbs_datasource (fid, fnumber, fdataconnect) values (9000, 'DS91', ?)", olap);
        sql("insert into t_epbs_model (fid, fnumber, fname, fappnum, fdatasourceid) values (9100,'M91','m','bgmd',9000), (9101,'M92','n','bgmd',9000)");
        sql("insert into t_bgmd_model (fid, fnumber, fname, fdatasourceid) values (9100,'M91','m',9000), (9101,'M92','n',9000)");
        sql("insert into t_bgmd_dimension (fid, fmodelid, fnumber, fname, fmembermodel, fdseq, fsingleselect) values"
                + " (9201,9100,'Entity','Entity','bgmd_member',1,'0'), (9202,9100,'Account','Account','bgmd_member',2,'0'), (9203,9100,'Scenario','Scenario','bgmd_member',3,'1')");
        member(9211, 9201, "Entity", 0, "Entity", 1, false);
        member(9212, 9201, "E01", 9211, "Entity!E01", 2, false);
        member(9213, 9201, "E0101", 9212, "Entity!E01!E0101", 3, true);
        member(9214, 9201, "E02", 9211, "Entity!E02", 2, true);
        member(9221, 9202, "Account", 0, "Account", 1, false);
        member(9222, 9202, "A01", 9221, "Account!A01", 2, true);
        member(9231, 9203, "Scenario", 0, "Scenario", 1, false);
        member(9232, 9203, "Budget", 9231, "Scenario!Budget", 2, true);
        sql("insert into t_bgmd_dataset (fid, fmodelid, fnumber, fname) values (9300, 9100, 'default', 'd'), (9304, 9101, 'default', 'd')");
        sql("insert into t_bgmd_dataset_dimensions (fpkid, fid, fbasedataid) values (9301,9300,9201), (9302,9300,9202), (9303,9300,9203)");
        sql("insert into t_epbs_commontype (fid, fnumber, fname, fcategory, fappnum) values (9401,'save','Save','olapoptype','bgmd'), (9402,'import','Import','olapoptype','bgmd')");
        sql("insert into t_sec_user (fid, fnumber, fname) select 9701, 'zhang', 'Zhang' where not exists (select 1 from t_sec_user where fid=9701)");
        param("EPM001", "{\"opendatalog\":false}", 9100, "{\"opendatalog\":true}");
        param("POlapLogPageSize", "2", 0, null);
        param("POlapLogMaxQueryCount", "1", 0, null);
        doc("ev1", 9100, "M91", 1, "save", "2026-12-01 10:00:00", "E01", "A01");
        doc("ev2", 9100, "M91", 9701, "import", "2026-12-02 10:00:00", "E02", "A01");
        doc("ev3", 9100, "M91", 1, "save", "2026-12-03 10:00:00", "E01", "A01");
        doc("ev4", 9100, "OTHER", 1, "save", "2026-12-03 11:00:00", "E01", "A01");
        doc("ev5", 9100, "M91", 1, "save", "2000-01-01 10:00:00", "E01", "A01");
        HttpClientUtils.postjson(olap, null, "{\"type\":\"command\",\"catalog\":\"M91\",\"traceId\":97001,\"user\":\"admin\",\"command\":{\"cells\":["
                + "{\"members\":{\"Entity\":\"E01\",\"Account\":\"A01\",\"Scenario\":\"Budget\"},\"value\":100},"
                + "{\"members\":{\"Entity\":\"E0101\",\"Account\":\"A01\",\"Scenario\":\"Budget\"},\"value\":60}]}}");
        sql("insert into t_epbs_traceoplog (fid, fusername, fuserid, fopname, fopdesc, ftraceid, funiqueid, foptype, foptarget, foptargetnum)"
                + " values (9601, 'Admin', 1, 'Save plan', 'saved', '17b09', 97001, 'save', 'report', 'R01')");
    }

    private static void member(long id, long dim, String number, long parent, String longNumber, int level, boolean leaf) {
        sql("insert into t_bgmd_member (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fisleaf, fenable)"
                + " values (?,9100,?,?,?,?,?,?,?,'1')", id, dim, number, "n" + number, parent, longNumber, level, leaf ? "1" : "0");
    }

    /** Sets the shared value of a shipped parameter and, for a model, adds the model's own value. */
    private static void param(String number, String value, long model, String modelValue) {
        sql("update t_epbs_preset_param set fdefaultparams=? where fnumber=?", value, number);
        sql("update t_epbs_param_set set fparams=? where fmodelid=0 and fid=(select fid from t_epbs_preset_param where fnumber=?)", value, number);
        if (model != 0) {
            sql("insert into t_epbs_param_set (fid, fentryid, fseq, fmodelid, fparams) select fid, fid * 10 + 1, 1, ?, ? from t_epbs_preset_param where fnumber=?",
                    model, modelValue, number);
        }
    }

    private static void doc(String event, long model, String cube, long user, String op, String time, String entity, String account) throws Exception {
        HttpClientUtils.postjson(System.getProperty("epbs.es.url") + "/epbs_olap_audit_bgmd/_doc", null, String.format("{\"eventid\":\"%s\","
                        + "\"modelid\":%d,\"cube\":\"%s\",\"userid\":%d,\"ip\":\"10.0.0.1\",\"optype\":\"%s\",\"optime\":\"%s\",\"value\":\"7\","
                        + "\"members\":{\"Entity\":\"%s\",\"Account\":\"%s\"}}", event, model, cube, user, op, time, entity, account));
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("epbs"), sql, params);
    }

    @AfterEach
    void closeAll() {
        new ArrayList<>(FormView.SHOWN).forEach(FormView::close);
        FormView.OUT.clear();
    }

    private static FormView open(String type, long model) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epbs_olap_log");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("type", type);
        FormView v = FormView.show(p, null);
        v.getModel().setValue("startdatetime", new java.util.Date(1764547200000L)); // 2025-12-01
        if (model != 0) {
            v.getModel().setValue("model", model);
        }
        return v;
    }

    private static FormView page(FormView v, String formId) {
        return v.find(x -> formId.equals(x.getFormId()));
    }

    private static FormView active() {
        return FormView.SHOWN.get(FormView.SHOWN.size() - 1);
    }

    private static List<String> col(FormView list, String field) {
        return list.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static boolean said(String text) {
        return FormView.OUT.stream().anyMatch(l -> l.contains(text));
    }

    /** Opens the range F8 of a dimension field and adds each member's tree node; gives the F8. */
    private static FormView add(FormView log, String field, long... members) {
        page(log, "epbs_olap_log_dim").click(field);
        FormView f8 = active();
        for (long m : members) {
            f8.treeNode("lefttree", String.valueOf(m));
            f8.click("btn_add");
        }
        return f8;
    }

    @Test
    void auditLogShowsTheModelsRecordsWithinTheTimeAndConditions() {
        FormView log = open("1", 9100);
        log.itemClick("toolbarap", "baritemshowlog");
        FormView list = page(log, "epbs_olap_log_list");
        assertEquals(Collections.singletonList("ev3"), col(list, "eventid").subList(0, 1));
        assertEquals(2, col(list, "eventid").size());
        assertEquals("共3条, 列出2条", list.getControl("listtips").show());
        assertEquals("E01,nE01", col(list, "entity").get(0));
        assertEquals("Save", col(list, "transaction").get(0));
        List<String> shown = col(list, "eventid");
        log.itemClick("toolbarap", "baritemrefresh");
        assertEquals(shown, col(list, "eventid"));

        log.getModel().setValue("users", new Object[]{9701L});
        log.itemClick("toolbarap", "baritemrefresh");
        assertTrue(said("检测到查询条件已发生变化"));
        log.itemClick("toolbarap", "baritemshowlog");
        assertEquals(Collections.singletonList("ev2"), col(list, "eventid"));
        assertEquals("Zhang", col(list, "opuser").get(0));
        log.itemClick("toolbarap", "exportentry");
        assertTrue(said("download:"));
        log.itemClick("toolbarap", "baritemreset");
        assertEquals(0, col(list, "eventid").size());

        log.getModel().setValue("startdatetime", new java.util.Date(System.currentTimeMillis() + 86400000L));
        log.itemClick("toolbarap", "baritemshowlog");
        assertTrue(said("开始时间不能大于当前系统时间。"));
        open("1", 9101).itemClick("toolbarap", "baritemshowlog");
        assertTrue(said("未开启审计日志。"));
        open("1", 0).itemClick("toolbarap", "baritemshowlog");
        assertTrue(said("请选择体系。"));
    }

    @Test
    void traceLogNeedsEveryDimensionAndListsTheTransactionsWithTheirDetail() {
        FormView log = open("2", 9100);
        log.itemClick("toolbarap", "baritemshowlog");
        assertTrue(said("请选择完整维度。"));
        add(log, "f7_entity", 9212, 9213).click("btn_sure");
        add(log, "f7_account", 9222).click("btn_sure");
        page(log, "epbs_olap_log_dim").click("f7_scenario");
        active().select(new int[]{1}, null);
        active().click("btnok");
        assertEquals("nBudget", page(log, "epbs_olap_log_dim").getModel().getValue("f7_scenario"));

        log.itemClick("toolbarap", "baritemshowlog");
        assertTrue(log.hasConfirm());
        log.answerConfirm(true);
        FormView list = page(log, "epbs_olap_log_list");
        assertEquals(Arrays.asList("100", "60"), col(list, "amount"));
        assertEquals("Admin", col(list, "opuser").get(0));
        assertEquals("Save", col(list, "transaction").get(0));
        assertEquals("E0101,nE0101", col(list, "entity").get(1));

        list.link("traceid", 0);
        assertTrue(String.valueOf(active().getModel().getValue("detail")).contains("Save plan"));
        active().close();
        list.link("transactionid", 1);
        assertTrue(String.valueOf(active().getModel().getValue("detail")).contains("\"E0101\""));
    }

    @Test
    void rangePickerKeepsOrderScopeAndRefusesWhatItShould() {
        FormView log = open("2", 9100);
        FormView f8 = add(log, "f7_entity", 9212, 9214, 9213);
        f8.click("btn_add");
        assertTrue(said("已选"));
        f8.getModel().setValue("scope", "180", 0);
        assertEquals("1", f8.getModel().getValue("level", 0));
        f8.getModel().setValue("level", "2", 0);
        f8.getModel().setValue("exclude", true, 1);
        f8.select(new int[]{0}, "entryentity");
        f8.click("btn_moveup");
        assertTrue(said("无法继续上移"));
        f8.select(new int[]{2}, "entryentity");
        f8.click("btn_moveup");
        f8.select(new int[]{0}, "entryentity");
        f8.searchText("searchlist", "e0");
        assertEquals(1, ((EntryGrid) f8.getControl("entryentity")).getSelectRows()[0]);
        f8.click("listdown");
        assertEquals(2, ((EntryGrid) f8.getControl("entryentity")).getSelectRows()[0]);
        f8.click("listup");
        assertEquals(1, ((EntryGrid) f8.getControl("entryentity")).getSelectRows()[0]);
        f8.click("listup");
        f8.click("listup");
        assertTrue(said("未找到匹配项"));
        f8.select(new int[]{0}, "entryentity");
        f8.click("btn_remove");
        f8.click("btn_sure");
        assertTrue(said("returned data: {9213="));
        assertEquals("nE0101,nE02", page(log, "epbs_olap_log_dim").getModel().getValue("f7_entity"));

        page(log, "epbs_olap_log_dim").click("f7_entity");
        f8 = active();
        assertEquals(Arrays.asList("E0101", "E02"), f8.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        assertTrue(f8.getModel().getEntryEntity("entryentity").get(1).getBoolean("exclude"));
        f8.click("btn_clearselected");
        f8.click("btn_sure");
        assertTrue(said("请选择数据。"));
        f8.click("btncancel");
        assertEquals("nE0101,nE02", page(log, "epbs_olap_log_dim").getModel().getValue("f7_entity"));
    }

    @Test
    void customFiltersOfTheMemberPickerAddUp() {
        BgmdMemberF7Parameter p = new BgmdMemberF7Parameter();
        p.addCustomCommFilter(new QFilter("number", "=", "a"));
        p.addCustomCommFilter(new QFilter("level", "=", 2));
        String filter = p.customCommFilter().toString();
        assertTrue(filter.contains("number") && filter.contains("level"), filter);
    }
}
