/*
 * Covers parameter definitions and values through ParamSetSaveOp and reads through
 * ParamSettingService and ParamSettingServiceHelper. A definition save (first argument true)
 * creates the preset parameter with its shared value for model 0. A value save writes one row per
 * model in t_epbs_param_set. Reads convert the stored string by the parameter's data type. A model
 * without its own value falls back to the shared one. Read results are cached, and the cache is
 * refreshed only by a save.
 */
package kd.epm.epbs.business.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.NumberRuleUtils;

import org.junit.jupiter.api.Test;

/**
 * Typed, cached reads with model fallback, and definition and value saves with their validation.
 */
class ParamSettingTest {

    /**
     * The name and description come from the number, so they are never empty; an empty name fails
     * validation, as saveRejectsBadDefinitions shows.
     */
    private static ParamSettingModel model(String number, PsDataTypeEnum type, boolean isolate, long modelId, String params) {
        ParamSettingModel m = new ParamSettingModel();
        m.setNumber(number);
        m.setName(new LocaleString("name " + number));
        m.setDesc(new LocaleString("desc " + number));
        m.setType(type);
        m.setIsolate(isolate);
        m.setModelId(modelId);
        m.setParams(params);
        return m;
    }

    private static void define(ParamSettingModel m) {
        // The assertion sits here, so a failing definition stops the test at its setup step rather
        // than at a later read.
        assertTrue(new ParamSetSaveOp(true, m, null).save().isSuccess());
    }

    private static EpbsOperationResult saveValue(ParamSettingModel m) {
        // The list names the fields the value save writes; the result is returned so callers can
        // check success or the message.
        return new ParamSetSaveOp(m, Collections.singletonList("value")).save();
    }

    /**
     * Counts the value rows of one parameter: one for the shared model 0 plus one per model given
     * its own value.
     */
    private static int detailRows(String number) {
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("EPM"), "select s.fmodelid from t_epbs_param_set s "
                + "join t_epbs_preset_param p on p.fid = s.fid where p.fnumber = ?", new Object[]{number})) {
            int n = 0;
            for (; ds.hasNext(); ds.next()) {
                n++;
            }
            return n;
        }
    }

    /** The model's value as the host's entity cache gives the parameter. */
    private static String cachedEntryValue(String number, long modelId) {
        // Loads the parameter's id first, because the cached read is keyed by primary key.
        Object id = BusinessDataServiceHelper.loadSingle("epbs_preset_param", "id", new QFilter("number", "=", number).toArray()).getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(id, "epbs_preset_param").getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("model_id") == modelId).findFirst().get().getString("params");
    }

    @Test
    void valuesAreTypedByTheirDataType() {
        define(model("PT_BOOL", PsDataTypeEnum.BOOL, false, 0, "1"));
        define(model("PT_INT", PsDataTypeEnum.INT, false, 0, "42"));
        define(model("PT_TEXT", PsDataTypeEnum.TEXT, false, 0, "abc"));
        // A DATE is stored as epoch milliseconds: 86400000 reads back as new Date(86400000L), one
        // day after the epoch.
        define(model("PT_DATE", PsDataTypeEnum.DATE, false, 0, "86400000"));
        define(model("PT_DEC", PsDataTypeEnum.DECIMAL, false, 0, "1.50"));
        assertEquals(Boolean.TRUE, ParamSettingService.queryParamSetting("PT_BOOL"));
        // An INT value comes back as a Long, not an Integer.
        assertEquals(42L, (Long) ParamSettingService.queryParamSetting("PT_INT"));
        assertEquals(42, ParamSettingServiceHelper.getInt(0L, "PT_INT"));
        // each caller's conversion applies to the cached value; another app's read is not served from it
        assertEquals("42", ParamSettingService.<Long, String>queryParamSetting(0L, "PT_INT", String::valueOf));
        // The converter sees the typed value: 42L plus 1 gives 43L.
        assertEquals(43L, (long) ParamSettingService.<Long, Long>queryParamSetting(0L, "PT_INT", v -> v + 1));
        assertNull(ParamSettingService.queryParamSetting("nosuchapp", "PT_INT"));
        assertEquals("abc", ParamSettingService.queryParamSetting("PT_TEXT"));
        assertEquals(new Date(86400000L), ParamSettingService.queryParamSetting("PT_DATE"));
        // BigDecimal.equals compares scale as well, so the stored "1.50" must read back as 1.50,
        // not 1.5.
        assertEquals(new BigDecimal("1.50"), ParamSettingService.queryParamSetting("PT_DEC"));
        assertNull(ParamSettingService.queryParamSetting("PT_MISSING"));
    }

    @Test
    void commonJsonFormFillsMissingKeysFromDefaults() {
        ParamSettingModel m = model("PT_JSON", PsDataTypeEnum.JSON, false, 0, "{\"a\":1,\"b\":2}");
        // With the COMMON form type, the definition's JSON is the set of defaults.
        m.setFormType(PsFormTypeEnum.COMMON.getIndex());
        define(m);
        // The saved value gives only "a"; "b" must then come from the definition's default, 2.
        m.setParams("{\"a\":5}");
        assertTrue(saveValue(m).isSuccess());
        JSONObject v = ParamSettingService.queryParamSetting("PT_JSON");
        assertEquals(5, v.getIntValue("a"));
        assertEquals(2, v.getIntValue("b"));
    }

    @Test
    void modelValueComesBeforeSharedAndSaveRefreshesCache() {
        // An isolated INT parameter whose definition writes the shared value 1 for model 0, giving
        // one value row.
        define(model("PT_ISO", PsDataTypeEnum.INT, true, 0, "1"));
        assertEquals(1, detailRows("PT_ISO"));
        // A value for model 7 adds a second row.
        assertTrue(saveValue(model("PT_ISO", PsDataTypeEnum.INT, true, 7L, "70")).isSuccess());
        assertEquals(2, detailRows("PT_ISO"));
        assertEquals(70L, (Long) ParamSettingService.queryParamSetting(7L, "PT_ISO"));
        // Model 8 has no row of its own, so it falls back to the shared value 1.
        assertEquals(1L, (Long) ParamSettingService.queryParamSetting(8L, "PT_ISO"));
        // The host's cached entity shows the saved value too, so the save also reaches that cache.
        assertEquals("70", cachedEntryValue("PT_ISO", 7L));
        // a change behind the service's back is not seen until a save drops the cached value
        DB.execute(DBRoute.of("EPM"), "update t_epbs_param_set set fparams='99' where fmodelid=7", new Object[0]);
        // Still 70, not the 99 written directly to the table.
        assertEquals(70L, (Long) ParamSettingService.queryParamSetting(7L, "PT_ISO"));
        assertTrue(saveValue(model("PT_ISO", PsDataTypeEnum.INT, true, 7L, "71")).isSuccess());
        // The second save for model 7 updates its row in place: the count stays at 2.
        assertEquals(2, detailRows("PT_ISO"));
        assertEquals("71", cachedEntryValue("PT_ISO", 7L));
        assertEquals(71L, (Long) ParamSettingService.queryParamSetting(7L, "PT_ISO"));
        // a saved shared value is seen by a model that falls back to it
        assertTrue(saveValue(model("PT_ISO", PsDataTypeEnum.INT, true, 0L, "2")).isSuccess());
        // Model 8's fallback now gives the newly saved shared value 2 instead of the earlier 1.
        assertEquals(2L, (Long) ParamSettingService.queryParamSetting(8L, "PT_ISO"));
    }

    @Test
    void saveRejectsBadDefinitions() {
        // A number with a space breaks the numbering rule, and the result carries that rule's
        // message.
        EpbsOperationResult r = new ParamSetSaveOp(true, model("bad number", PsDataTypeEnum.INT, false, 0, "1"), null).save();
        assertFalse(r.isSuccess());
        assertEquals(NumberRuleUtils.getMessage(), r.getMsg());
        ParamSettingModel noName = model("PT_NONAME", PsDataTypeEnum.INT, false, 0, "1");
        noName.setName(new LocaleString(""));
        r = new ParamSetSaveOp(true, noName, null).save();
        // An empty name is rejected with the name-required message.
        assertEquals("名称不能为空。", r.getMsg());
        define(model("PT_DUP", PsDataTypeEnum.TEXT, false, 0, "x"));
        r = new ParamSetSaveOp(true, model("PT_DUP", PsDataTypeEnum.TEXT, false, 0, "y"), null).save();
        // A second definition with an existing number is rejected with the duplicate-number
        // message.
        assertEquals("编码已存在,请重新定义设置。", r.getMsg());
        // The rejected save left the first definition's value "x" in place.
        assertEquals("x", ParamSettingService.queryParamSetting("PT_DUP"));
    }
}
