package kd.epm.epbs.common.util;

import kd.bos.db.DBRoute;
import kd.epm.epbs.common.enums.CloudTypeEnum;

public class ProjectConstant {
    private ProjectConstant() {
    }

    /**
     * Route of the epbs tables (the EPM cloud's database).
     */
    public static final DBRoute DB_ROUTE = DBRoute.of(CloudTypeEnum.EPM.name());
}
