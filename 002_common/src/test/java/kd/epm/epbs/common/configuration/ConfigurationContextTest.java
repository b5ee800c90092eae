/*
 * Checks how ConfigurationContext resolves an app's property: from the app's own properties file,
 * from the file of the app named for it in app.configfile.mapping, or else from the property's
 * default.
 */
package kd.epm.epbs.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppModelEnum;

class ConfigurationContextTest {

    private static String prop(String appNum, AppConfigPropEnum prop) {
        return ConfigurationContext.INSTANCE.loadProp(appNum, prop);
    }

    @Test
    void appReadsItsOwnFileAndDefaultsForMissingKeys() {
        assertEquals("bgmd_model", AppModelEnum.BGMD.getModelEntity());
        assertEquals(AppConfigPropEnum.OLAP_LOG_LIST_PLUGIN.getDefaultValue(), prop("bgmd", AppConfigPropEnum.OLAP_LOG_LIST_PLUGIN));
    }

    @Test
    void appWithoutFileBorrowsTheMappedAppsSettings() {
        // epbs/epbs.properties: app.configfile.mapping=bgm:bgmd
        assertEquals("bgmd_model", prop("bgm", AppConfigPropEnum.MODEL_FORM));
        // cm has neither a file nor a mapping, so it gets the empty string.
        assertEquals("", prop("cm", AppConfigPropEnum.MODEL_FORM));
    }

    @Test
    void withoutAnyConfigFilesEveryAppGetsTheDefaults() throws Exception {
        Constructor<ConfigurationContext> c = ConfigurationContext.class.getDeclaredConstructor();
        c.setAccessible(true);
        ConfigurationContext empty = c.newInstance();
        // With a factory that yields an empty map for every app there is no file and no mapping,
        // so each property asked for comes back as an empty string.
        empty.factory = appNum -> new HashMap<>();
        assertEquals("", empty.loadProp("bgmd", AppConfigPropEnum.MODEL_FORM));
        assertEquals("", empty.loadProp("epbs", AppConfigPropEnum.APP_CONFIGFILE_MAPPING));
    }
}
