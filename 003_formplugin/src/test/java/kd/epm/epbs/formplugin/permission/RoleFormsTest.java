/*
 * Opens the role list through the console as different apps and checks the custom parameters its
 * plug-in leaves on the list's show parameter: the names of the two assign forms, the app numbers,
 * the dimension, the special-user flag and the model scope. The scope is then followed into both
 * assign forms, and the modify operation must open the role edit form. seed writes two bgmd models
 * with permission entries for user 1, a t_epbs_model row 5413 that has no such entry, and one
 * role. After each test the forms are closed and ThreadCache is cleared, so the next opening works
 * out its parameters anew.
 */
package kd.epm.epbs.formplugin.permission;

import static kd.epm.epbs.formplugin.FormTestSupport.active;
import static kd.epm.epbs.formplugin.FormTestSupport.closeShownForms;
import static kd.epm.epbs.formplugin.FormTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import kd.bos.cache.ThreadCache;
import kd.bos.console.Console;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.formplugin.permission.fun.EpbsRoleEditNewPlugin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The role list epbs_perm_role (RoleManagementListPlugin) sets the assign forms, the apps and
 * the user's model scope for the host; the assign forms list the models of that scope; the role
 * edit form opens.
 */
class RoleFormsTest {

    @BeforeAll
    static void seed() {
        // The guard adds the bgmd app type only if an earlier seed on the same database hasn't;
        // AppUtils' cache is then dropped.
        sql("insert into t_epbs_apptype (fid, fnumber) select 5400, 'bgmd' where not exists (select 1 from t_epbs_apptype where fnumber='bgmd')");
        AppUtils.removeCache();
        // 5411 and 5412 both get permission entries for user 1 and so form the scope. In
        // t_epbs_model, 5411 carries the name r1, and 5413 is listed only there.
        sql("insert into t_bgmd_model (fid, fnumber, fname, fenable, freporttype) values (5411, 'R5411', 'r', '1', '7'), (5412, 'R5412', 'r', '1', '7')");
        sql("insert into t_bgmd_modelperm (fid, fmodelid) values (5411, 5411), (5412, 5412)");
        sql("insert into t_bgmd_modelpermentry (fid, fentryid, fseq, feusers) values (5411, 5421, 0, 1), (5412, 5422, 0, 1)");
        sql("insert into t_epbs_model (fid, fnumber, fname, fappnum) values (5411, 'R5411', 'r1', 'bgmd'), (5413, 'R5413', 'r3', 'bgmd')");
        sql("insert into t_perm_role (fid, fnumber, fname) values (5431, 'RL5431', 'planner')");
    }

    @AfterEach
    void closeAll() {
        closeShownForms();
        // Clears values cached on the test thread, so one test's cached data isn't read by the
        // next.
        ThreadCache.clear();
    }

    @Test
    void roleListHandsTheModelScopeToTheAssignFormsAndOpensTheRoleEditForm() {
        Console.exec("open epbs_perm_role appId=epbs");
        FormView list = active();
        FormShowParameter p = list.getFormShowParameter();
        assertEquals("epbs_perm_roleorguser", p.getCustomParam("formShowParm_RoleAssignFormName_left"));
        assertEquals("epbs_perm_roleuserorg", p.getCustomParam("formShowParm_RoleAssignFormName_right"));
        String apps = (String) p.getCustomParam("FormShowParam_appNum");
        // Opened in app epbs, the app list starts with epbs, takes in bgmd and leaves out rpt.
        assertTrue(apps.startsWith("epbs,") && apps.contains("bgmd") && !apps.contains("rpt"), apps);
        assertEquals("DIM_EPM_MODEL", p.getCustomParam("FormShowParam_dimension"));
        assertEquals("true", p.getCustomParam("FormShowParam_ShowForSpecialUser"));
        assertNull(p.getCustomParam("formShowParm_show_unableInfo"));
        String scope = (String) p.getCustomParam("CustomFilter_DimObjIds");
        // The scope lists the model ids as quoted strings, here "5411" and "5412".
        assertTrue(scope.contains("\"5411\"") && scope.contains("\"5412\""), scope);
        assertTrue(((String) p.getCustomParam("FormShowParam_dimensionObjIds")).contains("5412"));

        // Each side's toolbar item opens the form named in that side's custom parameter. That
        // form's page cache carries the same scope string, and it lists R5411 with its name r1 but
        // not R5413.
        for (String side : new String[]{"left", "right"}) {
            Console.exec("item toolbarap bar_assign_" + side);
            FormView assign = active();
            assertEquals(p.getCustomParam("formShowParm_RoleAssignFormName_" + side), assign.getFormId());
            assertEquals(scope, assign.getPageCache().get("CustomFilter_DimObjIds"));
            String models = assign.state().get("models");
            assertTrue(models.contains("number=R5411 | name=r1") && !models.contains("R5413"), models);
            Console.exec("close");
        }

        // The console selects by row index, so RL5431's position in the current list is looked up
        // first.
        int row = list.mainList().getListModel().getQueryResult().getCollection().stream().map(r -> r.getString("number")).collect(java.util.stream.Collectors.toList()).indexOf("RL5431");
        Console.exec("select " + row);
        String out = Console.exec("op modify");
        FormView edit = active();
        // The console output goes into the failure message, to show what modify answered if no
        // edit form came up.
        assertTrue(!edit.isListView() && edit.getPlugIns().get(0) instanceof EpbsRoleEditNewPlugin, out);
    }

    @Test
    void reportAppUserWithoutModelsIsNoAdministratorAndOtherAppsGetNoApps() {
        // Opened as rpt, the app list is rpt alone and the special-user flag is false. The output
        // carries the not-an-administrator message and no scope is set.
        String out = Console.exec("open epbs_perm_role appId=rpt");
        FormShowParameter p = active().getFormShowParameter();
        assertEquals("rpt", p.getCustomParam("FormShowParam_appNum"));
        assertEquals("false", p.getCustomParam("FormShowParam_ShowForSpecialUser"));
        assertTrue(out.contains("该用户不是体系管理员，无权限操作"), out);
        assertNull(p.getCustomParam("CustomFilter_DimObjIds"));
        Console.exec("close");

        // Opened as bgmd, the app list is an empty string, and the scope key is absent altogether
        // rather than set to null.
        Console.exec("open epbs_perm_role appId=bgmd");
        p = active().getFormShowParameter();
        assertEquals("", p.getCustomParam("FormShowParam_appNum"));
        assertEquals("true", p.getCustomParam("FormShowParam_ShowForSpecialUser"));
        assertFalse(p.getCustomParams().containsKey("CustomFilter_DimObjIds"));
    }
}
