// Stand-in for the host API: an entity row whose values are read and written by property name.
package kd.bos.dataentity.entity;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.impl.OrmEngine;

public class DynamicObject implements java.io.Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final BitSet dirty = new BitSet();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Whether a value was set or read for the property (so it is written on update). */
    public boolean hasValue(String name) {
        return values.containsKey(name.toLowerCase());
    }

    public Object getPkValue() {
        return get("id");
    }

    private BasedataProp refOf(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && !values.containsKey(name.toLowerCase()) && name.contains(".")) {
            int i = name.indexOf('.');
            if (type.getProperty(name.substring(0, i)) instanceof BasedataProp && "id".equalsIgnoreCase(name.substring(i + 1))) {
                return get(name.substring(0, i) + "_id");
            }
            Object head = get(name.substring(0, i));
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(i + 1)) : null;
        }
        return p == null ? values.get(name.toLowerCase()) : get(p);
    }

    public Object get(IDataEntityProperty prop) {
        String k = prop.getName().toLowerCase();
        BasedataProp ref = refOf(k);
        if (ref != null) {
            String rk = ref.getName().toLowerCase();
            Object id = values.get(k);
            if (id == null && values.get(rk) instanceof DynamicObject) {
                id = ((DynamicObject) values.get(rk)).getPkValue();
            }
            return id == null ? 0L : id;
        }
        if (values.containsKey(k)) {
            Object v = values.get(k);
            if (v == null && prop instanceof BasedataProp) {
                return loadRef((BasedataProp) prop);
            }
            return v;
        }
        if (prop instanceof BasedataProp) {
            return loadRef((BasedataProp) prop);
        }
        Object v = prop instanceof DynamicProperty ? ((DynamicProperty) prop).newValue(this) : null;
        values.put(k, v);
        return v;
    }

    private Object loadRef(BasedataProp p) {
        Object id = values.get(p.getRefIdPropName().toLowerCase());
        if (id == null || "".equals(id) || "0".equals(id.toString()) || p.getBaseEntityId() == null) {
            return null;
        }
        DynamicObject o = OrmEngine.loadRef(p.getBaseEntityId(), id);
        values.put(p.getName().toLowerCase(), o);
        return o;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            values.put(name.toLowerCase(), value);
        } else {
            set(p, value);
        }
    }

    /** Bits of the properties (by position in the type) set since creation. */
    public BitSet getLastDirty() {
        return dirty;
    }

    public void set(IDataEntityProperty prop, Object value) {
        String k = prop.getName().toLowerCase();
        dirty.set(Math.max(0, type.getProperties().indexOf(prop)));
        BasedataProp ref = refOf(k);
        if (ref != null) {
            Object id = idOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            values.put(k, id);
            Object o = values.get(ref.getName().toLowerCase());
            if (o instanceof DynamicObject && !String.valueOf(((DynamicObject) o).getPkValue()).equals(String.valueOf(id))) {
                values.remove(ref.getName().toLowerCase());
            }
        } else if (prop instanceof BasedataProp) {
            String idKey = ((BasedataProp) prop).getRefIdPropName().toLowerCase();
            if (value instanceof DynamicObject) {
                values.put(k, value);
                values.put(idKey, ((DynamicObject) value).getPkValue());
            } else {
                values.remove(k);
                values.put(idKey, idOf(value));
            }
        } else if (prop instanceof DynamicCollectionProperty && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection c = (DynamicObjectCollection) ((DynamicCollectionProperty) prop).newValue(this);
            Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value : java.util.Collections.emptyList();
            for (Object item : items) {
                if (item instanceof DynamicObject && prop instanceof MulBasedataProp
                        && !((DynamicObject) item).getDynamicObjectType().equals(c.getDynamicObjectType())) {
                    c.addNew().set("fbasedataid", item);
                } else if (item instanceof DynamicObject) {
                    c.add((DynamicObject) item);
                } else if (prop instanceof MulBasedataProp) {
                    c.addNew().set("fbasedataid_id", item);
                }
            }
            values.put(k, c);
        } else if (prop instanceof MuliLangTextProp && value != null && !(value instanceof ILocaleString)) {
            LocaleString ls = values.get(k) instanceof ILocaleString ? LocaleString.fromMap((ILocaleString) values.get(k)) : new LocaleString();
            ls.setLocaleValue(value.toString());
            values.put(k, ls);
        } else if (prop instanceof DynamicSimpleProperty) {
            values.put(k, ((DynamicSimpleProperty) prop).convert(value));
        } else {
            values.put(k, value);
        }
    }

    /** The id as a Long; a string key is kept as given. */
    private static Object idOf(Object v) {
        try {
            return LongProp.toLong(v);
        } catch (NumberFormatException e) {
            return v;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        Long l = v instanceof Boolean ? Long.valueOf((Boolean) v ? 1 : 0) : LongProp.toLong(v);
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return BooleanProp.toBool(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
        return (DynamicObjectCollection) get(prop);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
