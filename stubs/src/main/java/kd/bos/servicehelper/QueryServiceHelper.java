// Stand-in for the host API: queries of selected entity fields (dotted paths join) as plain rows.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /** At most top rows when top is positive; top 0 gives no rows (only the row type). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        OrmEngine.Result r = OrmEngine.query(entityName, selectFields, filters, orderBy, 0, top == 0 ? 1 : top);
        if (top == 0) {
            r.rows.clear();
        }
        return r.toCollection();
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = query(entityName, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmEngine.query(entityName, "id", filters, null, 0, 1).rows.isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmEngine.query(entityName, selectFields, filters, orderBy, 0, -1).toDataSet();
    }
}
