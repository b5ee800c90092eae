// Stand-in for the host API: function permissions, answered from the grants table t_perm_grant
// (entity bos_permgrant): a user holds a permission item on a form of an app only where a row says so.
package kd.bos.servicehelper.permission;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {
    private static final String SQL = "select fid from t_perm_grant where fuserid = ? and fappid = ? and fentitynum = ? and fpermitemid = ?";

    /**
     * 1 when a row grants the item for that dimension (dimension type and id equal, or a row
     * with no dimension type, which holds for every dimension), else 0.
     */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        String sql = SQL + " and (fdimtype is null or fdimtype = '' or (fdimtype = ? and fdimid = ?))";
        return exists(sql, new Object[]{userId, appId, entityNum, permItemId, dimType, dimId}) ? 1 : 0;
    }

    /** True when a row grants the item on that form of that app, in any dimension. */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return exists(SQL, new Object[]{userId, appId, entityNum, permItemId});
    }

    private static boolean exists(String sql, Object[] params) {
        try (DataSet ds = DB.queryDataSet(PermissionServiceHelper.class.getName(), DBRoute.base, sql, params)) {
            return ds.iterator().hasNext();
        }
    }
}
