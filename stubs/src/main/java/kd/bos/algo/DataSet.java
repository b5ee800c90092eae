// Stand-in for the host API: the rows of a query, read once by iteration; sortable, pageable, unionable.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(List<String> fieldNames, List<Object[]> rows) {
        this(new RowMeta(fieldNames), rows);
    }

    private DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.size() <= pos;
    }

    private List<Object[]> rest() {
        return new ArrayList<>(rows.subList(Math.min(pos, rows.size()), rows.size()));
    }

    public DataSet copy() {
        return new DataSet(meta, rest());
    }

    /** Rows of this set followed by those of the other, matched by field position. */
    public DataSet union(DataSet other) {
        List<Object[]> all = rest();
        all.addAll(other.rest());
        pos = rows.size();
        other.pos = other.rows.size();
        return new DataSet(meta, all);
    }

    /** Sorted by fields, each "name" or "name desc". */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int i = meta.indexOf(p[0]);
            if (i < 0) {
                throw new IllegalArgumentException("No field " + p[0] + " in data set");
            }
            Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> list = rest();
        if (cmp != null) {
            list.sort(cmp);
        }
        pos = rows.size();
        return new DataSet(meta, list);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** Rows from start (0-based), at most limit of them. */
    public DataSet limit(int start, int limit) {
        List<Object[]> list = rest();
        pos = rows.size();
        int from = Math.min(start, list.size());
        return new DataSet(meta, new ArrayList<>(list.subList(from, Math.min(list.size(), from + limit))));
    }

    /** Number of remaining rows with a non-null value of the field (distinct values if asked). */
    public int count(String field, boolean distinct) {
        int i = meta.indexOf(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rest()) {
            if (i >= 0 && r[i] == null) {
                continue;
            }
            if (!distinct || seen.add(i < 0 ? null : r[i])) {
                n++;
            }
        }
        pos = rows.size();
        return n;
    }

    /**
     * Closing here only moves the cursor past the last row, so the set then reads as empty; the
     * host's DataSet, as an AutoCloseable over a query, frees the resources behind it when closed.
     */
    @Override
    public void close() {
        pos = rows.size();
    }
}
