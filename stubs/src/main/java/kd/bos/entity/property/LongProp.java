// Stand-in for the host API: a long integer field (also the key fields id, pkid).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    @Override
    public String getDbType() {
        return "bigint default 0";
    }

    @Override
    public Object convert(Object v) {
        return toLong(v);
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return toLong(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    @Override
    public Object getDefValue() {
        return super.getDefValue() == null ? 0L : super.getDefValue();
    }
}
