// Stand-in for the host API: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    @Override
    public String getDbType() {
        return "int default 0";
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Integer) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Integer.valueOf(s);
    }

    @Override
    public Object getDefValue() {
        return super.getDefValue() == null ? 0 : super.getDefValue();
    }
}
