// Stand-in for the host API: a check-box field, stored as '1'/'0'.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    @Override
    public String getDbType() {
        return "char(1) default '0'";
    }

    @Override
    public Object convert(Object v) {
        return toBool(v);
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public Object toDb(Object v) {
        return toBool(v) ? "1" : "0";
    }

    @Override
    public Object getDefValue() {
        return super.getDefValue() == null ? Boolean.FALSE : super.getDefValue();
    }
}
