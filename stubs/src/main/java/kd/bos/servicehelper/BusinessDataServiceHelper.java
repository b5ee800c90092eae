// Stand-in for the host API: loads full entity objects (with basedata references, entries, languages).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    /**
     * In this stub selectFields is ignored and every field of the entity is loaded, whereas the
     * host platform reads only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), OrmEngine.ids(entityName, filters, orderBy, -1));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] a = OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pk));
        return a.length == 0 ? null : a[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] a = load(entityName, selectFields, filters);
        return a.length == 0 ? null : a[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.loadCached(entityName, OrmEngine.ids(entityName, filters, null, -1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return OrmEngine.loadCached(entityName, Arrays.asList(pk)).values().stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        List<Object> ids = OrmEngine.ids(entityName, filters, null, 1);
        return ids.isEmpty() ? null : loadSingleFromCache(ids.get(0), entityName);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        OrmEngine.delete(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
