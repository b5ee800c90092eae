// Stand-in for the host API: the type of a main entity with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private PermissionControlType permissionControlType;

    public MainEntityType(String name) {
        super(name);
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public void setPermissionControlType(PermissionControlType permissionControlType) {
        this.permissionControlType = permissionControlType;
    }

    /** This entity and all its entries (nested too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> m = new LinkedHashMap<>();
        collect(this, m);
        return m;
    }

    private static void collect(EntityType t, Map<String, EntityType> m) {
        m.put(t.getName(), t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType it = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (it instanceof EntityType) {
                    collect((EntityType) it, m);
                }
            }
        }
    }
}
