/*
 * Pairs each business domain with a localized label and a database route built from a fixed route
 * key, so code can pick a DB route by domain.
 */
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

public enum AppDBRouteEnum {
    EPM(new MultiLangEnumBridge("预算", "AppDBRouteEnum_0", "epm-epbs-common"), DBRoute.of("epm")),
    BCM(new MultiLangEnumBridge("合并报表", "AppDBRouteEnum_1", "epm-epbs-common"), DBRoute.of("bcm"));

    private MultiLangEnumBridge name;

    private DBRoute dbRoute;

    AppDBRouteEnum(MultiLangEnumBridge name, DBRoute dbRoute) {
        this.name = name;
        this.dbRoute = dbRoute;
    }

    /**
     * Resolves the label through the bridge on every call.
     */
    public String getDesc() {
        return name.loadKDString();
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }
}
