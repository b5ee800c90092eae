// Stand-in for the host API: saves entity objects (insert or update, with entries, links and languages).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmEngine;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
    }

    public static void clearDataEntityCache(String entityName) {
        OrmEngine.clearCache(entityName);
    }
}
