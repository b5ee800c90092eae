/*
 * Checks that models of the consuming app are copied into epbs_model, updated and deleted. It also
 * checks that the model list keeps only enabled models the current user (user 1) is granted as
 * manager, pages them and filters them by app. Source rows go straight into the app's tables on
 * the EPM route, and the bgmd app type is registered once before any test runs.
 */
package kd.epm.epbs.business.bd.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.AppUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The consuming app's models copied into epbs_model, and the model list (paging, app filter and
 * the model-manager grants of the current user, user 1).
 */
class ModelTest {

    /**
     * Inserts an app model with report type '7' and creator 1. The enable flag and creation time
     * drive filtering and the newest-first order of the list.
     */
    static void appModel(long id, String number, String enable, long createMillis) {
        DB.execute(DBRoute.of("EPM"), "insert into t_bgmd_model (fid, fnumber, fname, fshownumber, fenable, freporttype,"
                + " fcreatetime, fcreatorid) values (?,?,?,?,?,'7',?,1)", new Object[]{id, number, "name " + number,
                "S" + number, enable, new Timestamp(createMillis)});
    }

    /**
     * One grant header plus one entry whose id is id + 1; callers space ids by 10 so these never
     * collide.
     */
    static void managerGrant(long id, long modelId, long userOrGroup) {
        DB.execute(DBRoute.of("EPM"), "insert into t_bgmd_modelperm (fid, fmodelid) values (?,?)", new Object[]{id, modelId});
        DB.execute(DBRoute.of("EPM"), "insert into t_bgmd_modelpermentry (fid, fentryid, fseq, feusers) values (?,?,0,?)",
                new Object[]{id, id + 1, userOrGroup});
    }

    @BeforeAll
    static void apps() {
        // Registers the bgmd app; removeCache makes AppUtils read the app types again and see the
        // new row.
        DB.execute(DBRoute.of("EPM"), "insert into t_epbs_apptype (fid, fnumber) values (?,?)", new Object[]{60001L, "bgmd"});
        AppUtils.removeCache();
    }

    private static DynamicObject epbsModel(long id) {
        return QueryServiceHelper.queryOne("epbs_model", "number,name,appnum", new QFilter("id", "=", id).toArray());
    }

    @Test
    void appModelsAreCopiedUpdatedAndDeleted() {
        appModel(601L, "M601", "1", 1000L);
        // Copies source model 601 under the bgmd app; appnum comes out as "bgmd".
        ModelSyncHelper.saveEpbsModel(601L, AppTypeEnum.BGMD);
        assertEquals("bgmd", epbsModel(601L).getString("appnum"));
        assertEquals("M601", epbsModel(601L).getString("number"));
        DB.execute(DBRoute.of("EPM"), "update t_bgmd_model set fname='renamed' where fid=601", new Object[0]);
        // Passing the report-type text "7" written by appModel also reaches the bgmd source and
        // refreshes the copied name.
        ModelSyncHelper.saveEpbsModel(601L, "7");
        assertEquals("renamed", epbsModel(601L).getString("name"));
        DB.execute(DBRoute.of("EPM"), "update t_bgmd_model set fname='again' where fid=601", new Object[0]);
        ModelSyncHelper.updateEpbsModel(Collections.singletonList(601L));
        assertEquals("again", epbsModel(601L).getString("name"));
        // Model 602 has no source row, so no copy is created.
        ModelSyncHelper.saveEpbsModel(602L, AppTypeEnum.BGMD);
        assertNull(epbsModel(602L));
        ModelSyncHelper.deleteEpbsModel(Collections.singletonList(601L));
        assertNull(epbsModel(601L));
    }

    @Test
    void listShowsEnabledGrantedModelsPagedNewestFirst() {
        // Models 611 to 614 are created 1000 to 4000 ms apart and each is granted to user 1. 614
        // is disabled, so the list holds 613, 612, 611 in newest-first order.
        for (int i = 1; i <= 4; i++) {
            appModel(610L + i, "L61" + i, i == 4 ? "0" : "1", i * 1000L);
            managerGrant(620L + 10 * i, 610L + i, 1L);
        }
        // Enabled but never granted, so it stays out of the list.
        appModel(615L, "L615", "1", 5000L);
        // Clears thread-cached results so the list reads the grants just inserted.
        ThreadCache.clear();
        // Page 0 with size 0 returns every visible model.
        Tuple<DynamicObjectCollection, Integer> all = ModelListHelper.getModelList(0, 0, null, null, null);
        assertEquals(Arrays.asList("L613", "L612", "L611"), numbers(all.item1));
        assertEquals("1", all.item1.get(0).getString("permcontrol"));
        // Page 2 of size 2, sorted by number: the total is 3 and the page holds only L613.
        Tuple<DynamicObjectCollection, Integer> page = ModelListHelper.getModelList(2, 2, null, "number", null);
        assertEquals(3, (int) page.item2);
        assertEquals(Collections.singletonList("L613"), numbers(page.item1));
        // Page 5 lies past the last page of the 3 rows, and the test expects the first page back.
        assertEquals(Arrays.asList("L611", "L612"), numbers(ModelListHelper.getModelList(5, 2, null, "number", null).item1));
        // No model belongs to the cm app, so the total is 0.
        List<QFilter> cmOnly = new ArrayList<>(Collections.singletonList(new QFilter("appnum", "in", Arrays.asList("cm"))));
        assertEquals(0, (int) ModelListHelper.getModelList(0, 10, cmOnly, null, null).item2);
        // For user 1 the list is expected to be limited by manager grants.
        assertTrue(ModelPermHelper.getLimitedModelListByUser());
    }

    private static List<String> numbers(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }
}
