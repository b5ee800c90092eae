// Stand-in for the host API: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public String getDbType() {
        return "varchar";
    }

    @Override
    public Object convert(Object v) {
        return v == null ? null : v.toString();
    }

    /** An unset text field of a new data entity reads as an empty string, as the host gives it. */
    @Override
    public Object newValue(kd.bos.dataentity.entity.DynamicObject owner) {
        Object v = super.newValue(owner);
        return v == null ? "" : v;
    }
}
