/*
 * Seeds one bgmd app type and four enabled bgmd models, three of them granted to user 1 through
 * modelperm rows. It then drives the model F7, fuzzy search, model list, app-type list and
 * common-type form through Console commands or direct FormView calls, and checks their rendered
 * rows, caches and stored rows. The seed runs once for all tests. After each test every shown form
 * is closed and the thread cache is cleared, so no view or cached value carries into the next
 * test. Ids in the 51xx, 52xx and 53xx ranges keep each test's rows apart.
 */
package kd.epm.epbs.formplugin.bd;

import static kd.epm.epbs.formplugin.FormTestSupport.active;
import static kd.epm.epbs.formplugin.FormTestSupport.closeShownForms;
import static kd.epm.epbs.formplugin.FormTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.console.Console;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelF7Param;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Model F7 and fuzzy search, model list, app-type list and common-type edit: worked
 * through the console as a user does, with the plug-ins the form metadata names.
 */
class BdFormsTest {

    @BeforeAll
    static void seed() {
        // The insert happens only when no bgmd app type exists yet, so seeding twice does not
        // duplicate the number; removeCache then lets the app-number cache pick the row up.
        sql("insert into t_epbs_apptype (fid, fnumber) select 5100, 'bgmd' where not exists (select 1 from t_epbs_apptype where fnumber='bgmd')");
        AppUtils.removeCache();
        // Models 5101 to 5104 get numbers Z…, names "Zeta …" and show numbers S…. Only 5101 to
        // 5103 get a perm row and an entry for user 1, with entry id = model id + 10, for example
        // 5111 for 5101.
        for (long id = 5101; id <= 5104; id++) {
            sql("insert into t_bgmd_model (fid, fnumber, fname, fshownumber, fenable, freporttype) values (?,?,?,?,'1','7')",
                    id, "Z" + id, "Zeta " + id, "S" + id);
            if (id <= 5103) {
                sql("insert into t_bgmd_modelperm (fid, fmodelid) values (?,?)", id, id);
                sql("insert into t_bgmd_modelpermentry (fid, fentryid, fseq, feusers) values (?,?,0,1)", id, id + 10);
            }
        }
        // 5104 is granted to nobody (the consuming app's QueryModelPerm is tested with that app)
    }

    @AfterEach
    void closeAll() {
        closeShownForms();
        // Clearing the thread cache stops grants or app lists cached in one test from being seen
        // by the next.
        ThreadCache.clear();
    }

    /**
     * Gives one string per row: the first column alone, or first=second when the result has more
     * than one column, as in "N1=6" for fnumber and fsequence.
     */
    static List<String> query(String sql, Object... params) {
        List<String> r = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epbs"), sql, params)) {
            for (Row row : ds) {
                r.add(row.get(0) + (ds.getRowMeta().getFieldCount() > 1 ? "=" + row.get(1) : ""));
            }
        }
        return r;
    }

    /**
     * Returns the list control's rendered state text, which holds a "field=value | …" line per row
     * or "0 rows" when empty.
     */
    private static String rowsOf(FormView list) {
        return list.state().get("billlistap");
    }

    @Test
    void modelF7CarriesTheAppsOfTheFormAndFuzzySearchListsGrantedModels() {
        Console.exec("open epbs_model_admin status=addnew appId=epbs");
        Console.exec("f7 model");
        FormView f7 = active();
        assertEquals("epbs_model", f7.getFormId());
        // The F7 parameter travels as a byte-serialized string in the f7params custom parameter.
        // It must name bgmd among its apps, not rpt, and name the calling entity.
        ModelF7Param param = ObjectSerialUtil.deSerializedBytes((String) f7.getFormShowParameter().getCustomParam("f7params"));
        assertTrue(param.getAppnums().contains("bgmd") && !param.getAppnums().contains("rpt"), param.getAppnums().toString());
        assertEquals("epbs_model_admin", param.getEntityNum());
        String rows = rowsOf(f7);
        assertTrue(rows.contains("number=Z5101") && rows.contains("number=Z5103") && !rows.contains("Z5104"), rows);
        Console.exec("close");
        // Fuzzy search prints each hit as [id, show number, name] and, like the F7, leaves out the
        // ungranted 5104.
        String out = Console.exec("fuzzy model Zeta");
        assertTrue(out.contains("[5103, S5103, Zeta 5103]") && out.contains("[5101, S5101, Zeta 5101]") && !out.contains("5104"), out);
        Console.exec("close");
        // a cm form shows only cm models
        Console.exec("open epbs_model_admin status=addnew appId=cm");
        Console.exec("f7 model");
        assertFalse(rowsOf(active()).contains("Z510"), rowsOf(active()));
    }

    @Test
    void modelListWithUserAssignmentShowsManagerGrantsAndKeepsThePageApps() {
        // An F7 parameter that is not limited to managers and comes from the log entity opens the
        // model list directly; the rows still show only models granted to the user.
        ModelF7Param f7 = ModelF7Param.newInstance();
        f7.setLimitManager(false);
        f7.setEntityNum("epbs_olap_log");
        Console.exec("open epbs_model f7params=" + ObjectSerialUtil.toByteSerialized(f7));
        FormView list = active();
        String rows = rowsOf(list);
        assertTrue(rows.contains("number=Z5101 | name=Zeta 5101 | shownumber=S5101 | permcontrol=1"), rows);
        assertFalse(rows.contains("Z5104"), rows);
        // The page cache keeps a map from model id to app number, so 5103 maps to bgmd.
        Map<Long, String> apps = ObjectSerialUtil.deSerializedBytes(list.getPageCache().get("model_app_info"));
        assertEquals("bgmd", apps.get(5103L));
        // past the last page the list goes back to page 1
        BillList billList = list.mainList();
        // Page 9 lies past the last page of the few seeded rows, so the refresh has to bring the
        // list back to page 1.
        billList.getEntryState().setCurrentPageIndex(9);
        billList.refresh();
        assertEquals(1, billList.getEntryState().getCurrentPageIndex());
        assertTrue(rowsOf(list).contains("Z5101"));
    }

    @Test
    void modelListFilteredByApp() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("epbs_model");
        p.setFormId("epbs_model");
        // All seeded models belong to bgmd, so an app filter of cm leaves the list empty.
        p.getListFilterParameter().getQFilters().add(new QFilter("appnum", "in", Arrays.asList("cm")));
        FormView cmOnly = FormView.show(p, null);
        assertTrue(rowsOf(cmOnly).startsWith("0 rows"), rowsOf(cmOnly));
    }

    @Test
    void appTypeCacheIsClearedOnlyBySuccessfulNewOrDelete() {
        assertFalse(AppUtils.getAppNumsCache().contains("far"));
        // The row goes straight into the table, so the cached app numbers cannot know "far" until
        // an operation clears the cache.
        sql("insert into t_epbs_apptype (fid, fnumber, fname) values (5201, 'far', 'far')");
        Console.exec("open epbs_apptype");
        // The delete fails, and a failed delete has to leave the cache as it was.
        assertTrue(Console.exec("op delete").contains("failed"));
        assertFalse(AppUtils.getAppNumsCache().contains("far"));
        // A successful new clears the cache, so the next read loads "far" from the table.
        Console.exec("op new");
        assertTrue(AppUtils.getAppNumsCache().contains("far"));
        Console.exec("close");
        FormView list = active();
        List<DynamicObject> listRows = list.mainList().getListModel().getQueryResult().getCollection();
        int far = 0;
        // select takes a row position, so the loop looks for the position of "far" in the list's
        // current query result.
        while (!"far".equals(listRows.get(far).getString("number"))) {
            far++;
        }
        Console.exec("select " + far);
        assertTrue(Console.exec("op delete").contains("success"));
        assertFalse(AppUtils.getAppNumsCache().contains("far"));
        assertTrue(query("select fid from t_epbs_apptype where fid = 5201").isEmpty());
    }

    @Test
    void commonTypeComboListsAppsAndFirstSaveGoesAfterTheOthers() {
        // Rows A and B are in category k53 with sequences 3 and 5; row C is in another category
        // with sequence 9.
        sql("insert into t_epbs_commontype (fid, fnumber, fname, fcategory, fappnum, fsequence) values"
                + " (5301, 'A', 'a', 'k53', 'bgmd', 3), (5302, 'B', 'b', 'k53', 'bgmd', 5), (5303, 'C', 'c', 'other', 'bgmd', 9)");
        String out = Console.exec("open epbs_commontype status=addnew");
        // The app combo shows each app as its number followed by its name.
        assertTrue(out.contains("bgmd 预算体系"), out);
        for (String cmd : new String[]{"set number N1", "set name first", "set category k53", "set appnum bgmd", "op save"}) {
            Console.exec(cmd);
        }
        // A first save takes the highest sequence in its own category plus one: max(3, 5) + 1 = 6.
        // The 9 in category "other" is not counted.
        assertEquals(Arrays.asList("N1=6"), query("select fnumber, fsequence from t_epbs_commontype where fnumber = 'N1'"));
        // saving a stored record does not renumber it
        Console.exec("close");
        Console.exec("open epbs_commontype pkId=" + query("select fid from t_epbs_commontype where fnumber = 'N1'").get(0));
        Console.exec("op save");
        assertEquals(Arrays.asList("N1=6"), query("select fnumber, fsequence from t_epbs_commontype where fnumber = 'N1'"));
        Console.exec("close");
        // a new record that already holds the highest sequence keeps it; with no name it is refused
        for (String cmd : new String[]{"open epbs_commontype status=addnew", "set number N2", "set category k53", "set appnum bgmd",
                "set sequence 20", "op save"}) {
            Console.exec(cmd);
        }
        // With no name the save is refused and no row is written, even though the sequence is set.
        assertTrue(query("select fid from t_epbs_commontype where fnumber = 'N2'").isEmpty());
        Console.exec("set name second");
        Console.exec("op save");
        // The sequence 20 is already above the category's highest (6), so it is kept rather than
        // replaced.
        assertEquals(Arrays.asList("N2=20"), query("select fnumber, fsequence from t_epbs_commontype where fnumber = 'N2'"));
    }
}
