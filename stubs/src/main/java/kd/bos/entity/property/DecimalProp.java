// Stand-in for the host API: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    @Override
    public String getDbType() {
        return "decimal(23,10) default 0";
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public Object getDefValue() {
        return super.getDefValue() == null ? BigDecimal.ZERO : super.getDefValue();
    }
}
