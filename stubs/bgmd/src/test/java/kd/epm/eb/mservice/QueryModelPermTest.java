// Stand-in for the consuming app (bgmd): test that epbs's model list gets QueryModelPerm answered by it.
package kd.epm.eb.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.epm.epbs.business.bd.model.ModelF7Param;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.bd.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

import org.junit.jupiter.api.Test;

/**
 * J7: with user assignment counted, the model list holds the models the app's QueryModelPerm grants
 * (permcontrol 2) besides the manager-granted ones (permcontrol 1).
 */
class QueryModelPermTest {
    private static final String VIEW = "47150e89000000ac";

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("EPM"), sql, params);
    }

    @Test
    void userAssignedModelsComeFromTheApp() {
        sql("insert into t_epbs_apptype (fid, fnumber) values (?,?)", 80001L, "bgmd");
        for (long id = 801; id <= 803; id++) {
            sql("insert into t_bgmd_model (fid, fnumber, fenable, freporttype, fcreatetime) values (?,?,'1','7',?)",
                    id, "Q" + id, new Timestamp(id));
        }
        sql("insert into t_bgmd_modelperm (fid, fmodelid) values (811, 801)");
        sql("insert into t_bgmd_modelpermentry (fid, fentryid, fseq, feusers) values (811, 812, 0, 1)");
        sql("insert into t_perm_grant (fid, fuserid, fappid, fentitynum, fpermitemid, fdimtype, fdimid) values (?,1,?,?,?,?,?)",
                821L, AppMetadataCache.getAppInfo("bgmd").getId(), "epbs_olap_log", VIEW, "bgmd_model", 802L);

        assertEquals(Collections.singleton(802L), ModelPermHelper.getModelPermByUser(AppTypeEnum.BGMD, "epbs_olap_log", VIEW));
        assertTrue(ModelPermHelper.getModelPermByUser(AppTypeEnum.BGMD, "epbs_other", VIEW).isEmpty());
        ModelF7Param f7 = ModelF7Param.newInstance();
        f7.setLimitManager(false);
        f7.setEntityNum("epbs_olap_log");
        Map<String, String> perm = ModelListHelper.getModelList(0, 10, null, "number", f7).item1.stream()
                .collect(Collectors.toMap(r -> r.getString("number"), r -> r.getString("permcontrol")));
        assertEquals(2, perm.size());
        assertEquals("1", perm.get("Q801"));
        assertEquals("2", perm.get("Q802"));
    }
}
