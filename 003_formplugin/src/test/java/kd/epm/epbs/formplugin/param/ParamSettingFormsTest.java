/*
 * Works the parameter-setting list, the value edit forms and the parameter definition form through
 * console command lines, then checks what the list shows, what saves write to t_epbs_param_set and
 * t_epbs_preset_param, and what ParamSettingServiceHelper reads back afterwards. seed runs once
 * before all tests and writes one bgmd app type, two models, three tree nodes and eight
 * parameters. Each test then drives the forms with console lines that act on whichever form is
 * active. closeAll closes the shown forms and clears the three system properties the tests set, so
 * no form, dev mode or store URL carries over into the next test. The console's select and link
 * commands take row positions, so the helpers turn parameter numbers into indexes of the list's
 * current rows.
 */
package kd.epm.epbs.formplugin.param;

import static kd.epm.epbs.formplugin.FormTestSupport.active;
import static kd.epm.epbs.formplugin.FormTestSupport.closeShownForms;
import static kd.epm.epbs.formplugin.FormTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.console.Console;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.http.StubHttpServer;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditPage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parameter list epbs_param_setlist, the value edit forms and the definition form,
 * opened and worked as the console does, with the plug-ins their form metadata names.
 */
class ParamSettingFormsTest {
    /**
     * System property holding the URL of the store that the audit-log parameter's save checks;
     * auditLogParameterNeedsTheStoreAndAnAllowedApp points it first at a closed port and then at a
     * local HTTP server.
     */
    private static final String ES = "epbs.es.url";

    @BeforeAll
    static void seed() {
        // The not-exists guard adds the bgmd app type only if no earlier seed on the same database
        // has already added it; AppUtils' cache is dropped next so the row is read.
        sql("insert into t_epbs_apptype (fid, fnumber) select 76000, 'bgmd' where not exists (select 1 from t_epbs_apptype where fnumber='bgmd')");
        AppUtils.removeCache();
        // Model 7601 is created with a time one day (86400000 ms) ahead of now; the gate test
        // expects the list to open on this model.
        sql("insert into t_bgmd_model (fid, fnumber, fname, fshownumber, fenable, freporttype, fcreatetime) values (7601,'M7601','m','S7601','1','7',?)",
                new Timestamp(System.currentTimeMillis() + 86400000L));
        // The only permission entry of model 7601 names user 1, so a run as user 2 finds no
        // administrator right and the list refuses to open.
        sql("insert into t_bgmd_modelperm (fid, fmodelid) values (7601, 7601)");
        sql("insert into t_bgmd_modelpermentry (fid, fentryid, fseq, feusers) values (7601, 7611, 0, 1)");
        // 7601 belongs to app bgmd and 7602 to app eb; the audit test relies on 7602 being
        // refused.
        sql("insert into t_epbs_model (fid, fnumber, fname, fappnum) values (7601,'M7601','m','bgmd'), (7602,'M7602','e','eb')");
        // the nodes hang on the shipped root node (data/epbs_preset_param.sql, id 100)
        sql("insert into t_epbs_paramsettree (fid, fnumber, fname, fparentid, flongnumber, fappnum, fdseq) values"
                + " (7701,'pt_base','base',100,'pt_base','epbs',1),"
                + " (7702,'pt_log','log',7701,'pt_base!pt_log','epbs',2), (7703,'pt_bgmd','bgmd',100,'pt_bgmd','bgmd',3)");
        // Arguments are id, number, type, form type, default value, system flag, isolate flag and
        // tree node. From the assertions, isolate "0" rows (PT02, PT04) show on the nonemodel tab
        // but not on the opening tab, and system "0" rows (PT04, PT07, PT08) stay hidden until the
        // show-buttons operation. PT01 hangs on node 7702, a child of 7701.
        param(7801, "PT01", 3, "0", "20", "1", "1", 7702);
        param(7802, "PT02", 0, "0", "0", "1", "0", 7701);
        // Form type "2" with an opendatalog JSON value; the next line names epbs_paramset_datalog
        // as its edit form.
        param(7803, "PT03", 4, "2", "{\"opendatalog\":false}", "1", "1", 7702);
        sql("update t_epbs_preset_param set fform='epbs_paramset_datalog' where fid=7803");
        // Form type "1" with a JSON value; its form JSON declares one combo control k with the
        // single item a. That is why the common edit form shows a field k and the export holds
        // PT04_k_items_a.
        param(7804, "PT04", 4, "1", "{\"k\":\"a\"}", "0", "0", 7703);
        sql("update t_epbs_preset_param set fform=? where fid=7804", "{\"controls\":[{\"number\":\"k\",\"name\":{\"zh_CN\":\"口径\"},\"type\":1,"
                + "\"tips\":\"t\",\"styles\":{\"comboxItems\":[{\"value\":\"a\",\"title\":{\"zh_CN\":\"全部\"}}]}}]}");
        // A copy of PT01 that no other test changes, so the edit test still finds its default of
        // 20.
        param(7806, "PT06", 3, "0", "20", "1", "1", 7702);
        param(7807, "PT07", 1, "0", "t", "0", "1", 7702);
        param(7808, "PT08", 1, "0", "t", "0", "1", 7702);
    }

    /**
     * Writes four rows per parameter: the preset definition, its zh_CN name row, a value row for
     * model 0 with entry id id*10, and the link to its tree node with key id*10+1. For 7801 these
     * keys are 78010 and 78011. The model-0 row is the value a model without its own row reads,
     * which is why PT06 still gives 20 for model 7602 after 7601 saves 55.
     */
    private static void param(long id, String number, int type, String formType, String value, String sys, String isolate, long node) {
        sql("insert into t_epbs_preset_param (fid, fnumber, fname, fdesc, ftype, fformtype, fdefaultparams, fisshow, fissys, fisolate)"
                + " values (?,?,?,'d',?,?,?,'1',?,?)", id, number, "n" + number, String.valueOf(type), formType, value, sys, isolate);
        sql("insert into t_epbs_preset_param_l (fpkid, fid, flocaleid, fname, fdesc) values (?,?,'zh_CN',?,'d')", "" + id, id, "n" + number);
        sql("insert into t_epbs_param_set (fid, fentryid, fseq, fmodelid, fparams) values (?,?,0,0,?)", id, id * 10, value);
        sql("insert into t_epbs_preset_param_nodeids (fpkid, fid, fbasedataid) values (?,?,?)", id * 10 + 1, id, node);
    }

    @AfterEach
    void closeAll() {
        // Closing the forms comes first, so no open form is still working while dev mode, user id
        // and store URL are reset.
        closeShownForms();
        System.clearProperty("epbs.dev.model");
        System.clearProperty("epbs.user.id");
        System.clearProperty(ES);
    }

    /**
     * Each row becomes its first column, or "first=second" when the query selects two columns, for
     * example "7601=55"; the tests compare lists of these strings.
     */
    private static List<String> query(String sql, Object... params) {
        List<String> r = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epbs"), sql, params)) {
            for (Row row : ds) {
                r.add(row.get(0) + (ds.getRowMeta().getFieldCount() > 1 ? "=" + row.get(1) : ""));
            }
        }
        return r;
    }

    /** Runs a console line; gives what the console prints. */
    private static String c(String line) {
        return Console.exec(line);
    }

    /**
     * The list opens in app epbs, and the console then sets its model field; the list is the
     * active form that is returned.
     */
    private static FormView openList(long model) {
        c("open epbs_param_setlist appId=epbs");
        c("set model " + model);
        return active();
    }

    /**
     * Reads the numbers in the order of the list's current query result, so an index into it is
     * the row position the console expects. It is read again on each call because tabs, node
     * filters and saves change the rows.
     */
    private static List<String> numbers(FormView list) {
        return list.mainList().getListModel().getQueryResult().getCollection().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /** Selects the list rows of the given parameter numbers. */
    private static void select(FormView list, String... numbers) {
        // Each number becomes its current row index, and the indexes are joined with commas. If
        // the list shows PT01 then PT03, select(list, "PT03") sends "select 1"; a number that is
        // not shown gives -1.
        c("select " + java.util.Arrays.stream(numbers).map(n -> String.valueOf(numbers(list).indexOf(n))).collect(Collectors.joining(",")));
    }

    /** Clicks the number link of a parameter's row and gives the edit form it opens. */
    private static FormView link(FormView list, String number) {
        // The row index is taken from the current rows, and whatever form the click opens becomes
        // the active form.
        c("link number " + numbers(list).indexOf(number));
        return active();
    }

    /**
     * Every given number must be in the list when shown is true and absent when it is false; a
     * failure message prints the whole list.
     */
    private static void has(List<String> all, boolean shown, String... some) {
        for (String n : some) {
            assertEquals(shown, all.contains(n), n + " in " + all);
        }
    }

    @Test
    void listGateTreeTabsAndNodeFilter() {
        // User 2 has no permission entry on model 7601, so opening the list is refused with the
        // no-administrator message.
        System.setProperty("epbs.user.id", "2");
        assertTrue(c("open epbs_param_setlist appId=epbs").contains("refused to open: 当前用户无体系管理员权限"));
        System.clearProperty("epbs.user.id");

        String shown = c("open epbs_param_setlist appId=epbs");
        FormView list = active();
        assertTrue(shown.contains("model = 7601 M7601 m"), shown);
        has(numbers(list), true, "PT01", "PT03");
        has(numbers(list), false, "PT02", "PT04", "PT07");
        // At open, the tree holds root 100 and node 7701 but not 7703, the node of app bgmd.
        String tree = list.state().get("treeviewap");
        assertTrue(tree.contains("100 全部") && tree.contains("7701 base") && !tree.contains("7703"), tree);
        assertTrue(list.state().get("(hidden)").contains("bar_new"));
        c("tab tabap nonemodel");
        has(numbers(list), true, "PT02");
        has(numbers(list), false, "PT01", "PT04");
        // non-system parameters show after the show-buttons operation only
        c("op epbsparamset_showbutton");
        assertTrue(!list.state().get("(hidden)").contains("bar_new"));
        has(numbers(list), true, "PT02", "PT04");
        c("tab tabap tabpageap");
        has(numbers(list), true, "PT01", "PT02", "PT03", "PT04", "PT07");
        // The node filter on 7703 leaves PT04 as the one and only row.
        c("node treeviewap 7703");
        assertEquals(java.util.Collections.singletonList("PT04"), numbers(list));
        // Filtering on 7701 also keeps PT01 and PT07, which hang on its child 7702, so the filter
        // takes in descendant nodes.
        c("node treeviewap 7701");
        has(numbers(list), true, "PT01", "PT02", "PT07");
        has(numbers(list), false, "PT04");
    }

    @Test
    void editSaveAndCloseConfirm() {
        FormView list = openList(7601L);
        FormView edit = link(list, "PT06");
        assertEquals("epbs_paramset_int", edit.getFormId());
        assertEquals("20", edit.state().get("params"));
        // An unchanged edit form closes without asking.
        assertTrue(c("close").contains("closed"));
        link(list, "PT06");
        c("set params 55");
        // A changed value makes closing ask for confirmation with the change-detected message.
        assertTrue(c("close").contains("检测到您有更改内容"));
        c("confirm no");
        c("set params null");
        // An empty value fails the required-field check before any save.
        assertTrue(c("click btnok").contains("请按要求填写“参数值”"));
        c("set params 55");
        // The save returns to the list and adds a row for model 7601 beside the model-0 default.
        // Model 7601 then reads 55, while 7602 still reads the default 20.
        assertTrue(c("click btnok").contains("success: 修改成功"));
        assertEquals(list, active());
        assertEquals(java.util.Arrays.asList("0=20", "7601=55"), query("select fmodelid, fparams from t_epbs_param_set where fid=7806 order by fmodelid"));
        assertEquals(55, ParamSettingServiceHelper.getInt(7601L, "PT06"));
        assertEquals(20, ParamSettingServiceHelper.getInt(7602L, "PT06"));

        // a common-form parameter: one field per control of its form JSON
        c("op epbsparamset_showbutton");
        // PT04 has isolate "0", so it is on the nonemodel tab.
        c("tab tabap nonemodel");
        edit = link(list, "PT04");
        assertEquals("epbs_paramset_common", edit.getFormId());
        // Field k takes its start value a from the parameter's JSON value.
        assertEquals("a", edit.state().get("k"));
        c("set k b");
        c("click btnok");
        assertTrue(query("select fparams from t_epbs_param_set where fid=7804").get(0).contains("\"k\":\"b\""));

        // the value form of a new parameter checks its required fields too
        FormShowParameter p = new FormShowParameter();
        // The new parameter's type travels to the form as a byte-serialized ParamSettingModel
        // under the PARAM_SETTING custom parameter, with status ADDNEW.
        p.setFormId("epbs_paramset_int");
        p.setStatus(OperationStatus.ADDNEW);
        ParamSettingModel m = new ParamSettingModel();
        m.setType(PsDataTypeEnum.INT);
        p.setCustomParam(ParamSetEditPage.PARAM_SETTING, ObjectSerialUtil.toByteSerialized(m));
        FormView.show(p, null);
        c("set number PT09");
        c("set name n9");
        assertTrue(c("click btnok").contains("请按要求填写“参数值”"));
        // The failed check leaves no preset row for PT09.
        assertTrue(query("select fid from t_epbs_preset_param where fnumber='PT09'").isEmpty());
    }

    @Test
    void auditLogParameterNeedsTheStoreAndAnAllowedApp() {
        FormView list = openList(7601L);
        // PT03 opens its audit-log form, where opendatalog is set to true.
        link(list, "PT03");
        c("set opendatalog true");
        // Nothing listens on port 1, so the save answers that the store can't be reached.
        System.setProperty(ES, "http://127.0.0.1:1/es");
        assertTrue(c("click btnok").contains("无法访问"));
        // With a started local HTTP server's port in the URL, the same save succeeds.
        System.setProperty(ES, "http://127.0.0.1:" + StubHttpServer.start() + "/es");
        assertTrue(c("click btnok").contains("修改成功"));
        assertTrue(query("select fparams from t_epbs_param_set where fid=7803 and fmodelid=7601").get(0).contains("\"opendatalog\":true"));

        // Model 7602 belongs to app eb, for which enabling the audit log is refused, and no row
        // for 7602 is written.
        c("set model 7602");
        link(list, "PT03");
        c("set opendatalog true");
        assertTrue(c("click btnok").contains("费用预算暂不支持开启审计日志"));
        assertTrue(query("select fid from t_epbs_param_set where fid=7803 and fmodelid=7602").isEmpty());
    }

    @Test
    void checkResetDeleteAndExport() {
        // Dev mode stays on through check, reset and export, and is cleared before the delete
        // step.
        System.setProperty("epbs.dev.model", "true");
        // Gives PT01 its own value 30 for model 7601, next to the model-0 default of 20.
        sql("insert into t_epbs_param_set (fid, fentryid, fseq, fmodelid, fparams) values (7801, 78019, 1, 7601, '30')");
        FormView list = openList(7601L);
        select(list, "PT01");
        // The first check finds the database and the cache agreeing on 30.
        assertTrue(c("item toolbarap bar_check").contains("参数检查成功"));
        // Changing the database behind the cache makes the next check report database [31] against
        // cache [30].
        sql("update t_epbs_param_set set fparams='31' where fid=7801 and fmodelid=7601");
        assertTrue(c("item toolbarap bar_check").contains("PT01数据库是[31]， 缓存是[30]"));

        c("item toolbarap bar_reset");
        // Reset removes the model 7601 row, so only "0=20" remains and PT01 reads 20 again.
        assertTrue(c("confirm yes").contains("重置成功"));
        assertEquals(java.util.Collections.singletonList("0=20"), query("select fmodelid, fparams from t_epbs_param_set where fid=7801"));
        assertEquals(20, ParamSettingServiceHelper.getInt(7601L, "PT01"));

        c("tab tabap tabpageap");
        select(list, "PT01", "PT04");
        // The export prints one line per file containing "download: " followed by a URL; the 10
        // characters of that marker are skipped to keep the URL. Two files come back: the first
        // holds the parameters, including PT04's combo item, and the second holds the tree nodes,
        // including pt_bgmd.
        List<String> urls = java.util.Arrays.stream(c("item toolbarap bar_exportksql").split("\n")).filter(l -> l.contains("download: "))
                .map(l -> l.substring(l.indexOf("download: ") + 10).trim()).collect(Collectors.toList());
        assertEquals(2, urls.size());
        String ksql = read(urls.get(0));
        assertTrue(ksql.contains("PT01") && ksql.contains("PT04_k_items_a"), ksql);
        assertTrue(read(urls.get(1)).contains("pt_bgmd"));

        System.clearProperty("epbs.dev.model");
        // PT01 is a system parameter and PT08 is not. The answer carries the refusal for the
        // system preset, and the query then shows that 7808 is gone while 7801 stays.
        select(list, "PT01", "PT08");
        c("item toolbarap bar_delete");
        assertTrue(c("confirm yes").contains("系统预置参数不允许删除"));
        assertEquals(java.util.Collections.singletonList("7801"), query("select fid from t_epbs_preset_param where fid in (7801, 7808)"));
    }

    /**
     * The "\A" delimiter matches only at the start of input, so next() returns the whole UTF-8
     * body, and an empty body gives "". An IOException is rethrown unchecked.
     */
    private static String read(String url) {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    void definitionNewAndEditInDevModeOnly() {
        FormView list = openList(7601L);
        c("op epbsparamset_showbutton");
        select(list, "PT01");
        // Without dev mode, editing a system parameter's definition is refused.
        assertTrue(c("item toolbarap bar_edit").contains("系统预置参数不可以编辑"));

        System.setProperty("epbs.dev.model", "true");
        // Node 7702 is selected before bar_new, which opens the definition form
        // ebps_param_set_dev.
        c("node treeviewap 7702");
        assertTrue(c("item toolbarap bar_new").contains("opened ebps_param_set_dev"));
        for (String line : new String[]{"set number PT05", "set name n5", "set desc d5", "set type 3", "set params x", "set isolate true", "set issys true"}) {
            c(line);
        }
        // Type 3 is the integer type that PT01 and PT06 edit in epbs_paramset_int; the value x
        // doesn't fit it, and the save asks for a data type.
        assertTrue(c("click btnok").contains("请选择数据类型"));
        c("set params 7");
        assertTrue(c("click btnok").contains("保存成功"));
        assertTrue(numbers(list).contains("PT05"), numbers(list).toString());
        // The new isolated parameter has no row of its own for model 7601, yet reads 7.
        assertEquals(7, ParamSettingServiceHelper.getInt(7601L, "PT05"));

        select(list, "PT05");
        // In dev mode bar_edit opens the definition form again, showing params = 7; saving 8
        // rewrites fdefaultparams.
        assertTrue(c("item toolbarap bar_edit").contains("params = 7"));
        c("set params 8");
        assertTrue(c("click btnok").contains("修改成功"));
        assertEquals(java.util.Collections.singletonList("8"), query("select fdefaultparams from t_epbs_preset_param where fnumber='PT05'"));
    }
}
