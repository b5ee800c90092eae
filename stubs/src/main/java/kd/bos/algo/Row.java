// Stand-in for the host API: one row of a data set, read by field name or index.
package kd.bos.algo;

import kd.bos.entity.property.LongProp;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int i = meta.indexOf(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field " + field + " in data set");
        }
        return values[i];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v instanceof Boolean ? Long.valueOf((Boolean) v ? 1 : 0) : LongProp.toLong(v);
    }
}
