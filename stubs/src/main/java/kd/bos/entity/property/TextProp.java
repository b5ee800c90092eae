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
}
