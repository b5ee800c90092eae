// Stand-in for the host API: writes a dynamic object (with nested objects and rows) as JSON and reads it back.
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.OrmEngine;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    public String serializeToString(Object obj, Object option) {
        return obj == null ? null : JSON.toJSONString(write((DynamicObject) obj));
    }

    private JSONObject write(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (binder.isOnlyDbProperty() && !OrmEngine.stored(p)) {
                continue;
            }
            String n = p.getName();
            if (p instanceof BasedataProp) {
                Object ref = o.hasValue(n) ? o.get(n) : null;
                j.put(n, ref instanceof DynamicObject ? write((DynamicObject) ref) : o.get(n + "_id"));
            } else if (p instanceof DynamicCollectionProperty) {
                JSONArray a = new JSONArray();
                o.getDynamicObjectCollection(n).forEach(r -> a.add(write(r)));
                j.put(n, a);
            } else {
                Object v = o.get(n);
                if (v instanceof ILocaleString) {
                    v = localeValueFull ? new JSONObject((Map) v) : ((ILocaleString) v).getLocaleValue();
                } else if (v instanceof Date) {
                    v = ((Date) v).getTime();
                }
                j.put(n, v);
            }
        }
        return j;
    }

    public Object deserializeFromString(String json, Object option) {
        return read(binder.getType(), JSON.parseObject(json));
    }

    private DynamicObject read(DynamicObjectType t, JSONObject j) {
        DynamicObject o = new DynamicObject(t);
        for (String k : j.keySet()) {
            DynamicProperty p = t.getProperty(k);
            Object v = j.get(k);
            if (p instanceof BasedataProp && v instanceof JSONObject) {
                o.set(p, read(((BasedataProp) p).getComplexType(), (JSONObject) v));
            } else if (p instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(p);
                for (Object r : (JSONArray) v) {
                    c.add(read(c.getDynamicObjectType(), (JSONObject) r));
                }
            } else if (v instanceof JSONObject) {
                o.set(k, LocaleString.fromMap(((JSONObject) v).toJavaObject(Map.class)));
            } else {
                o.set(k, v);
            }
        }
        return o;
    }
}
