// Stand-in for the host API: a filter condition on entity fields (dotted paths allowed), chained with and/or.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter implements Serializable {
    private static final Pattern EXPR = Pattern.compile(
            "^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not\\s+in|in|not\\s+like|like)\\s*\\(?\\s*\\?\\s*\\)?\\s*$", Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Filter from a simple expression such as "number=?" or "id in (?)". */
    public static QFilter of(String expr, Object... params) {
        Matcher m = EXPR.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expr);
        }
        return new QFilter(m.group(1), m.group(2), params == null || params.length == 0 ? null : params[0]);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, "AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, "OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean deep) {
        return new ArrayList<>(nests);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filters joined by AND at the top level: this one (without nests) and each AND-nested one. */
    public List<QFilter> recombine() {
        if (nests.stream().anyMatch(n -> "OR".equals(n.op))) {
            return Collections.singletonList(this);
        }
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter(property, cp, value));
        nests.forEach(n -> list.addAll(n.filter.recombine()));
        return list;
    }

    public String toSerializedString() {
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream(); ObjectOutputStream os = new ObjectOutputStream(bo)) {
            os.writeObject(this);
            os.flush();
            return Base64.getEncoder().encodeToString(bo.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("QFilter not serializable: " + this, e);
        }
    }

    public static QFilter fromSerializedString(String s) {
        try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (QFilter) is.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad serialized QFilter", e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + value));
        nests.forEach(n -> sb.insert(0, "(").append(' ').append(n.op).append(" (").append(n.filter).append("))"));
        return sb.toString();
    }

    /** A filter chained to a parent with AND or OR. */
    public static class QFilterNest implements Serializable {
        private final QFilter parent;
        private final String op;
        private final QFilter filter;

        QFilterNest(QFilter parent, String op, QFilter filter) {
            this.parent = parent;
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public void remove() {
            parent.nests.remove(this);
        }
    }
}
