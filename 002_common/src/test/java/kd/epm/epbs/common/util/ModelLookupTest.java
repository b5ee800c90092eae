/*
 * Checks model lookups for a model 502 of app bgmd. MemberReader reads number, show number, app
 * number and id from t_epbs_model. ModelUtil finds the installed app and reads the model row from
 * that app's own table t_bgmd_model.
 */
package kd.epm.epbs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.cache.MemberReader;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;

/** epbs_model lookups of MemberReader and ModelUtil through the database. */
class ModelLookupTest {

    @BeforeAll
    static void data() {
        DBRoute r = DBRoute.of("epbs");
        DB.execute(r, "insert into t_epbs_apptype (fid, fnumber) values (?,?)", new Object[]{501L, "bgmd"});
        DB.execute(r, "insert into t_epbs_model (fid, fnumber, fshownumber, fappnum) values (?,?,?,?)", new Object[]{502L, "M502", "SM502", "bgmd"});
        DB.execute(r, "insert into t_bgmd_model (fid, fnumber, fname, freporttype) values (?,?,?,?)", new Object[]{502L, "M502", "Model 502", "7"});
        // AppUtils' cache is cleared after the inserts, before any test asks which apps are
        // installed.
        AppUtils.removeCache();
    }

    @Test
    void memberReaderFindsModelFields() {
        assertEquals("M502", MemberReader.findModelNumberById(502L));
        assertEquals("SM502", MemberReader.findModelSNumberById(502L));
        assertEquals("bgmd", MemberReader.findModelAppnumById(502L));
        assertEquals(502L, MemberReader.findModelIdByNum("M502"));
    }

    @Test
    void memberReaderFallbacksForMissingModels() {
        // An unknown number gives id 0, and findModelSNumberByIdWithout answers an unknown id 509
        // with the id itself as text.
        assertEquals(0L, MemberReader.findModelIdByNum("M_NONE"));
        assertEquals("509", MemberReader.findModelSNumberByIdWithout(509L));
    }

    @Test
    void modelUtilFindsTheInstalledAppsModel() {
        assertEquals(Collections.singletonList(AppModelEnum.BGMD), ModelUtil.getAppModelByEnum());
        assertEquals(AppTypeEnum.BGMD, ModelUtil.getAppType(502L));
        assertEquals("Model 502", ModelUtil.loadAppModel(502L, "bgmd").getString("name"));
    }
}
