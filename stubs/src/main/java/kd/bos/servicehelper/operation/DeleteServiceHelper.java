// Stand-in for the host API: deletes the entity rows matching filters.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(EntityMetadataCache.getDataEntityType(entityName), OrmEngine.ids(entityName, filters, null, -1));
    }
}
