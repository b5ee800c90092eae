package kd.epm.epbs.business.paramsetting;

/**
 * Typed reads of preset parameters through ParamSettingService (and its cache).
 */
public class ParamSettingServiceHelper {
    private ParamSettingServiceHelper() {
    }

    /**
     * The parameter as an int: a number value as is, a text value parsed; 0 when it is not set.
     */
    public static int getInt(long modelId, String number) {
        Object v = ParamSettingService.queryParamSetting(modelId, number);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : Integer.parseInt(v.toString().trim());
    }
}
