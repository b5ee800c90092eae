package kd.epm.epbs.common.util;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * Ids for rows written by raw SQL, taken from the same generator the ORM uses, so they never clash
 * with ORM-made ids.
 */
public class GlobalIdUtil {
    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}
