// Stand-in for the host API: a date field.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    @Override
    public String getDbType() {
        return "timestamp";
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Date) {
            return v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return new Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new Date(java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s).getTime());
    }
}
