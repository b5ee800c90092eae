// Stand-in for the host API: mapping for log entities, on the same database.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    /** At most limit rows (all when limit is 0 or less), skipping the first start ones. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        return OrmEngine.query(entityName, selectFields, filters, null, start, limit).toCollection();
    }

    public void insert(List<DynamicObject> objects) {
        OrmEngine.save(objects.toArray(new DynamicObject[0]));
    }
}
