// Stand-in for the host API: a property holding a plain value stored in one column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty extends DynamicProperty {
    private Object defValue;

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** SQL column type of this property. */
    public String getDbType() {
        return "varchar(2000)";
    }

    /** Converts a value read from or written to the database to this property's Java type. */
    public Object convert(Object v) {
        return v;
    }

    /** Value as written to the column (before DB.toJdbc). */
    public Object toDb(Object v) {
        return convert(v);
    }

    @Override
    public Object newValue(DynamicObject owner) {
        return getDefValue() != null ? convert(getDefValue()) : null;
    }
}
