/*
 * Checks the API test form against the Fixture and Point classes declared here, which carry the
 * annotations that the scan finds on the test classpath. It also checks the KSQL export buttons of
 * the common-type list. The tree tests walk from feature category to class to method node and
 * check the parameter rows and the JSON template built for a method. They then run the method with
 * edited JSON and read the jsonresult code editor. After each test every shown form is closed, the
 * thread cache is cleared and the epbs.env.type property is removed, because one test switches to
 * Product mode.
 */
package kd.epm.epbs.formplugin.common;

import static kd.epm.epbs.formplugin.FormTestSupport.active;
import static kd.epm.epbs.formplugin.FormTestSupport.closeShownForms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.console.Console;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestModel;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The API test console (ApiTestPlugin on the scan of ApiInfoUtils) and KSQL export from
 * the common-type list (KSqlExportPlugin).
 */
class CommonFormsTest {
    /**
     * This is the binary name of the nested class, with its $ separator, and tree node ids for the
     * class and its methods are built from it.
     */
    private static final String FIXTURE = Fixture.class.getName();

    /** A class marked for testing, seen by the scan of the test classpath. */
    @ApiTest(value = "fixture", feature = ApiTestFeatureEnum.OTHER)
    public static class Fixture {
        /**
         * The field is static so that the effect of the void method can be checked after the form
         * has run it.
         */
        static Point remembered;

        @ApiTestMethod("stamp")
        public static String stamp(@ApiTestParam(value = "day", dateTimeFormat = "yyyy/MM/dd") Date day, @ApiTestParam("p") Point p) {
            return new SimpleDateFormat("yyyyMMdd").format(day) + ":" + p.x + ":" + p.next.x;
        }

        @ApiTestMethod("remember")
        public void remember(@ApiTestParam("p") Point p) {
            remembered = p;
        }

        /**
         * test = false lists the method in the tree but keeps the test button disabled for it.
         */
        @ApiTestMethod(value = "shown only", test = false)
        public static String shownOnly() {
            return "ran";
        }
    }

    /**
     * Point refers to itself through next, and the JSON template fills only one level, leaving
     * next as null.
     */
    @ApiTestModel("point")
    public static class Point {
        /**
         * The example 7 shows up in the paramexample column of the x row.
         */
        @ApiTestParam(value = "x", example = "7")
        public int x;
        @ApiTestParam("next point")
        public Point next;
    }

    @AfterEach
    void closeAll() {
        closeShownForms();
        ThreadCache.clear();
        System.clearProperty("epbs.env.type");
    }

    private static String text(String key) {
        return active().<CodeEdit>getControl(key).getText();
    }

    /**
     * Method node ids read Class.name(Type,Type) with simple type names, for example
     * stamp(Date,Point).
     */
    private static String method(String name, String params) {
        return FIXTURE + "." + name + "(" + params + ")";
    }

    @Test
    void apiTreeShowsMarkedMethodsAndRunsThemWithTheGivenJson() {
        String out = Console.exec("open epbs_apitest");
        // The feature categories are listed at the top level, and the test button starts out
        // disabled until a runnable method is chosen.
        assertTrue(out.contains("DATA_SOURCE 多维数据源管理") && out.contains("MODEL_SYNC 体系同步") && out.contains("(disabled) = bar_test"), out);
        assertTrue(Console.exec("node treeviewap LOG").contains("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper 审计日志接口"));
        out = Console.exec("node treeviewap OTHER");
        assertTrue(out.contains(FIXTURE + " fixture"), out);
        out = Console.exec("node treeviewap " + FIXTURE);
        assertTrue(out.contains(method("stamp", "Date,Point") + " stamp") && out.contains(method("shownOnly", "") + " shown only"), out);

        Console.exec("node treeviewap " + method("stamp", "Date,Point"));
        FormView view = active();
        // Picking a runnable method enables the button, which leaves the disabled list empty.
        assertEquals("", view.state().get("(disabled)"));
        // The four rows are day, p, and the two fields of Point; row 1 holds p's type and row 2
        // holds x with its example.
        assertEquals("4 rows", view.state().get("pentryentity"));
        assertEquals("Point", view.getModel().getValue("paramtype", 1));
        assertEquals("7", view.getModel().getValue("paramexample", 2));
        assertEquals("String", view.getModel().getValue("resptype", 0));
        String day = (String) view.getModel().getValue("paramname", 0);
        String p = (String) view.getModel().getValue("paramname", 1);
        // The template keys are the parameter names from rows 0 and 1, and Point's fields appear
        // as nulls.
        assertEquals(JSON.parseObject("{\"" + day + "\":null,\"" + p + "\":{\"x\":null,\"next\":null}}"), JSON.parseObject(text("paramvalue")));
        Console.exec("set paramvalue {\"" + day + "\": \"2024/03/05\", \"" + p + "\": {\"x\": 2, \"next\": {\"x\": 3}}}");
        Console.exec("item toolbarap bar_test");
        // The method's return value is shown as JSON, so a String result keeps its quotes.
        assertEquals("\"20240305:2:3\"", text("jsonresult"));
        // a bad JSON gives its error
        Console.exec("set paramvalue {\"" + day + "\":");
        // A cut-off JSON text makes the run report an error instead of calling the method.
        assertTrue(Console.exec("item toolbarap bar_test").contains("error: "));

        // a void method answers SUCCESS
        Console.exec("node treeviewap " + method("remember", "Point"));
        // remember has a single parameter, so row 0 holds its name.
        Console.exec("set paramvalue {\"" + active().getModel().getValue("paramname", 0) + "\": {\"x\": 4}}");
        Console.exec("item toolbarap bar_test");
        // A void method shows "SUCCESS", and the call really ran, since the static field now holds
        // x 4.
        assertEquals("\"SUCCESS\"", text("jsonresult"));
        assertEquals(4, Fixture.remembered.x);

        // shown-only methods cannot be tested
        Console.exec("node treeviewap " + method("shownOnly", ""));
        // Choosing a method marked test = false disables the button again and leaves the result
        // empty.
        assertEquals("bar_test", active().state().get("(disabled)"));
        assertTrue(Console.exec("item toolbarap bar_test").contains("bar_test is disabled"));
        assertEquals("", text("jsonresult"));
    }

    @Test
    void searchMovesThroughMatchesAndAMethodErrorIsShown() {
        Console.exec("open epbs_apitest");
        // The search marks the current hit with "* ". The down button moves to the next overload,
        // which takes (String, Long), and the up button returns to the first.
        Console.exec("searchtext searchap 获取Olap连接");
        String first = active().state().get("treeviewap");
        assertTrue(first.contains("* kd.epm.epbs.common.util.OlapManagerHelper.getOlapConnection(String) "), first);
        Console.exec("click vectorap_down");
        assertTrue(active().state().get("treeviewap").contains("* kd.epm.epbs.common.util.OlapManagerHelper.getOlapConnection(String,Long) "));
        Console.exec("click vectorap_up");
        // The method throws for this argument, and the result holds "ERROR INFO:" followed by a
        // message that begins with the argument.
        Console.exec("set paramvalue {\"" + active().getModel().getValue("paramname", 0) + "\": \"NO_CUBE_55\"}");
        Console.exec("item toolbarap bar_test");
        assertTrue(text("jsonresult").startsWith("\"ERROR INFO:NO_CUBE_55"), text("jsonresult"));
    }

    @Test
    void productionLoadsNoTreeAndRefusesTests() {
        // In Product mode the category tree is not loaded. Running a method named by hand gives
        // "ERROR INFO:" followed by Class.method instead of a call.
        System.setProperty("epbs.env.type", "Product");
        String out = Console.exec("open epbs_apitest");
        assertFalse(out.contains("分类"), out);
        Console.exec("set classname " + FIXTURE);
        Console.exec("set methodname shownOnly");
        Console.exec("item toolbarap bar_test");
        assertEquals("\"ERROR INFO:" + FIXTURE + ".shownOnly\"", text("jsonresult"));
    }

    @Test
    void ksqlExportScriptsTheSelectedRowsOrAllRows() throws Exception {
        // Three rows in a category of their own give known ids to look for in the exported script.
        DB.execute(DBRoute.of("epbs"), "insert into t_epbs_commontype (fid, fnumber, fname, fcategory, fappnum, fsequence) values"
                + " (5501, 'K1', 'k1', 'k55', 'bgmd', 1), (5502, 'K2', 'k2', 'k55', 'bgmd', 2), (5503, 'K3', 'k3', 'k55', 'bgmd', 3)", new Object[0]);
        Console.exec("open epbs_commontype");
        // With no row selected the export only shows the "select records to export" tip.
        assertTrue(Console.exec("item toolbarap btn_exportksql").contains("请选择需要导出的记录。"));
        // Ids are collected in list order so that their positions can be passed to select.
        List<String> ids = active().mainList().getListModel().getQueryResult().getCollection().stream().map(r -> String.valueOf(r.getPkValue())).collect(Collectors.toList());
        Console.exec("select " + ids.indexOf("5501") + "," + ids.indexOf("5503"));
        String selected = download(Console.exec("item toolbarap btn_exportksql"));
        assertTrue(selected.contains("VALUES (5501, 'K1'") && selected.contains("VALUES (5503, 'K3'") && !selected.contains("5502"), selected);
        // The export-all button writes every row, with or without a selection.
        String all = download(Console.exec("item toolbarap btn_exportallksql"));
        assertTrue(all.contains("VALUES (5501, 'K1'") && all.contains("VALUES (5502, 'K2'") && all.contains("VALUES (5503, 'K3'"), all);
    }

    private static String download(String out) throws Exception {
        // The output holds "download: " followed by the URL; 10 is the length of that prefix, and
        // the URL ends at the first whitespace.
        String url = out.substring(out.indexOf("download: ") + 10).split("\\s")[0];
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the Scanner return the whole stream as one token.
            return s.useDelimiter("\\A").next();
        }
    }
}
