// Stand-in for the host API: base of every property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty, Cloneable, java.io.Serializable {
    private String name;
    private String alias;
    private LocaleString displayName;
    private boolean dbIgnore;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        if (displayName == null) {
            displayName = new LocaleString(name);
        }
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** No property is kept in a side table here. */
    public String getTableGroup() {
        return null;
    }

    /** Value a new object holds. */
    public Object newValue(DynamicObject owner) {
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicProperty p = (DynamicProperty) super.clone();
        p.displayName = displayName == null ? null : LocaleString.fromMap(displayName);
        return p;
    }
}
