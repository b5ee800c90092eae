// Stand-in for the host API: the type of a dynamic object (name, table alias, properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Cloneable, java.io.Serializable {
    private String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public <T extends DynamicProperty> T registerProperty(T prop) {
        DynamicProperty old = byName.put(prop.getName().toLowerCase(), prop);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(prop);
        return prop;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty prop) {
        return registerProperty(prop);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        t.byName = new HashMap<>();
        for (IDataEntityProperty p : properties) {
            DynamicProperty c = (DynamicProperty) ((DynamicProperty) p).clone();
            if (c instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty cp = (DynamicCollectionProperty) c;
                cp.setItemType((DynamicObjectType) cp.getDynamicCollectionItemPropertyType().clone());
            }
            t.registerProperty(c);
        }
        return t;
    }

    @Override
    public String toString() {
        return name;
    }
}
