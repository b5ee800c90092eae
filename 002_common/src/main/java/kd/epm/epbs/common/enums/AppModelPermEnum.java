package kd.epm.epbs.common.enums;

import java.util.Collections;
import java.util.Map;

/**
 * epbs pages whose model list is also limited by the user's function permission, kept in the
 * model's app. appEntityNum names the app's own entity where it differs from the epbs form id.
 */
public enum AppModelPermEnum {
    OLAP_LOG("epbs_olap_log", Collections.emptyMap());

    private final String entityNum;
    private final Map<AppTypeEnum, String> appEntityNum;

    AppModelPermEnum(String entityNum, Map<AppTypeEnum, String> appEntityNum) {
        this.entityNum = entityNum;
        this.appEntityNum = appEntityNum;
    }

    public Map<AppTypeEnum, String> getAppEntityNum() {
        return appEntityNum;
    }

    /**
     * Null for an unknown or null entity number.
     */
    public static AppModelPermEnum getEnum(String entityNum) {
        for (AppModelPermEnum e : values()) {
            if (e.entityNum.equals(entityNum)) {
                return e;
            }
        }
        return null;
    }
}
