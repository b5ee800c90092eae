/*
 * Tests FuncPermItemService.check against grant rows inserted straight into t_perm_grant for the
 * current user and the epbs app. Each grant names an entity, a permission item id, a dimension
 * type and a dimension id. A check names a form, a button, a model id and an app.
 */
package kd.epm.epbs.business.permission;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.epm.epbs.business.permission.funcPerm.FuncPermItemService;
import kd.epm.epbs.business.permission.funcPerm.PermItemHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;

import org.junit.jupiter.api.Test;

/**
 * A button listed in the permission-item file is allowed only where the host grants its item
 * (with no model, or for that very model); a button not listed is always allowed.
 */
class FuncPermItemTest {
    private final FuncPermItemService service = PermItemHelper.SERVICE;

    private static void grant(String entity, String permItem, String dimType, long dimId) {
        // The row gets a fresh global id, the current request's user and the id of the epbs app,
        // so the check sees it as this user's grant.
        DB.execute(DBRoute.base, "insert into t_perm_grant (fid, fuserid, fappid, fentitynum, fpermitemid, fdimtype, fdimid)"
                + " values (?,?,?,?,?,?,?)", new Object[]{GlobalIdUtil.genGlobalLongId(), RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo("epbs").getId(), entity, permItem, dimType, dimId});
    }

    @Test
    void listedButtonsFollowTheGrantsOfTheirItem() {
        assertTrue(service.check("epbs_datasource", "btn_notlisted", 0L, "epbs"));
        // A listed button is denied while no grant exists.
        assertFalse(service.check("epbs_datasource", "btn_del", 0L, "epbs"));
        // A grant with dimension type DIM_NULL and id 0 carries no model.
        grant("epbs_datasource", "4715e1f1000000ac", "DIM_NULL", 0L);
        assertTrue(service.check("epbs_datasource", "btn_del", 0L, "epbs"));
    }

    @Test
    void modelButtonsNeedTheGrantOfThatModel() {
        // The grant is recorded against epbs_preset_param, yet it satisfies the check on the
        // epbs_param_setlist form below, so the listing ties that form's button to that entity's
        // item.
        grant("epbs_preset_param", "4715e1f1000000ac", "epbs_model", 501L);
        assertTrue(service.check("epbs_param_setlist", "bar_reset", 501L, "epbs"));
        // The same grant does not cover a different model id.
        assertFalse(service.check("epbs_param_setlist", "bar_reset", 502L, "epbs"));
    }
}
