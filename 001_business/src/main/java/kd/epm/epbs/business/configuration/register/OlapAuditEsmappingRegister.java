/*
 * Builds one config value from two other app properties. Each property names a resource whose text
 * ESUtils loads, and both texts are returned keyed by their own property keys.
 */
package kd.epm.epbs.business.configuration.register;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.configuration.register.IPropRegister;
import kd.epm.epbs.common.elasticsearch.ESUtils;

@ConfigRegister
public class OlapAuditEsmappingRegister extends IPropRegister<Map<String, String>> {

    /**
     * The propEnum and config arguments are not used; both properties are loaded afresh for
     * appnum. The map is sized for exactly its two entries.
     */
    @Override
    public Map<String, String> register(String appnum, AppConfigPropEnum propEnum, String config) {
        String summaryEsMapping = ConfigurationContext.INSTANCE.loadProp(appnum, AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY);
        String dataEsMapping = ConfigurationContext.INSTANCE.loadProp(appnum, AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA);
        Map<String, String> result = new HashMap<>(2);
        result.put(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY.getKey(), ESUtils.getResourceFileAsString(summaryEsMapping));
        result.put(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA.getKey(), ESUtils.getResourceFileAsString(dataEsMapping));
        return result;
    }
}
