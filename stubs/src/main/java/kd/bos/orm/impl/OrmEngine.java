// Stand-in for the host API: turns entity/field names into SQL on the entity tables (query, load, save, delete).
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public final class OrmEngine {
    private static final Pattern AS = Pattern.compile("^(.+?)\\s+as\\s+(\\w+)$", Pattern.CASE_INSENSITIVE);
    private static final LongProp ID = new LongProp();
    private static final Map<String, Map<Object, DynamicObject>> CACHE = new ConcurrentHashMap<>();

    private OrmEngine() {
    }

    /** Rows of a query: result names, their properties, values. */
    public static final class Result {
        public final DynamicObjectType type;
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        Result(String entity) {
            type = new DynamicObjectType(entity);
        }

        public DynamicObjectCollection toCollection() {
            DynamicObjectCollection c = new DynamicObjectCollection(type, null);
            for (Object[] r : rows) {
                DynamicObject o = new DynamicObject(type);
                for (int i = 0; i < r.length; i++) {
                    o.set(names.get(i), r[i]);
                }
                c.add(o);
            }
            return c;
        }

        public DataSet toDataSet() {
            return new DataSet(names, rows);
        }
    }

    private static final class Sql {
        final DynamicObjectType root;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Sql(DynamicObjectType root) {
            this.root = root;
        }

        String join(String key, String table, String on) {
            String a = aliases.get(key);
            if (a == null) {
                a = "t" + (aliases.size() + 1);
                aliases.put(key, a);
                joins.append(" left join ").append(table).append(' ').append(a).append(" on ").append(a).append(on);
            }
            return a;
        }

        /** Column expression and property of a field path such as "model.number" or "entryentity.params". */
        Object[] col(String path) {
            DynamicObjectType t = root;
            String a = "t0";
            String pk = "fid";
            StringBuilder key = new StringBuilder();
            String[] segs = path.trim().split("\\.");
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                DynamicProperty p = t.getProperty(s);
                if (s.toLowerCase().endsWith("_id") && t.getProperty(s.substring(0, s.length() - 3)) instanceof BasedataProp) {
                    p = t.getProperty(s.substring(0, s.length() - 3));
                    last = true;
                }
                if (p == null) {
                    throw new IllegalArgumentException("Unknown field '" + path + "' of entity " + root.getName());
                }
                key.append(s.toLowerCase()).append('.');
                if (p instanceof BasedataProp) {
                    String c = a + "." + p.getAlias();
                    if (last || i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                        return new Object[]{c, ID};
                    }
                    t = ((BasedataProp) p).getComplexType();
                    a = join(key.toString(), t.getAlias(), ".fid=" + c);
                    pk = "fid";
                } else if (p instanceof DynamicCollectionProperty) {
                    String parent = a + "." + pk;
                    t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    a = join(key.toString(), t.getAlias(), ".fid=" + parent);
                    pk = p instanceof MulBasedataProp ? "fpkid" : "fentryid";
                    if (last) {
                        return new Object[]{a + (p instanceof MulBasedataProp ? ".fbasedataid" : ".fentryid"), ID};
                    }
                } else if (last && p.getAlias() != null && !p.getAlias().isEmpty()) {
                    return new Object[]{a + "." + p.getAlias(), p};
                } else {
                    throw new IllegalArgumentException("Field '" + path + "' of entity " + root.getName() + " is not stored");
                }
            }
            throw new IllegalArgumentException("Bad field path " + path);
        }

        String where(QFilter[] filters) {
            StringJoiner sj = new StringJoiner(" and ", " where ", "").setEmptyValue("");
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    sj.add(where(f));
                }
            }
            return sj.toString();
        }

        String where(QFilter f) {
            String s = cond(f);
            for (QFilter.QFilterNest n : f.getNests(false)) {
                s = "(" + s + " " + n.getOp() + " " + where(n.getFilter()) + ")";
            }
            return "(" + s + ")";
        }

        String cond(QFilter f) {
            String cp = f.getCP();
            Object v = f.getValue();
            String lhs = f.getProperty().trim();
            DynamicProperty p = null;
            if (!lhs.matches("-?\\d+")) {
                Object[] c = col(lhs);
                lhs = (String) c[0];
                p = (DynamicProperty) c[1];
            }
            switch (cp) {
                case "is null":
                case "is not null":
                    return lhs + " " + cp;
                case "in":
                case "not in":
                    List<Object> vs = flatten(v);
                    if (vs.isEmpty()) {
                        return "in".equals(cp) ? "1=0" : "1=1";
                    }
                    StringJoiner j = new StringJoiner(",", lhs + " " + cp + " (", ")");
                    for (Object o : vs) {
                        params.add(val(p, o));
                        j.add("?");
                    }
                    return j.toString();
                case "=":
                    if (v == null) {
                        return lhs + " is null";
                    }
                    break;
                case "!=":
                case "<>":
                    if (v == null) {
                        return lhs + " is not null";
                    }
                    cp = "<>";
                    break;
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "like":
                case "not like":
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported filter operator " + cp);
            }
            params.add(cp.contains("like") ? DB.toJdbc(v) : val(p, v));
            return lhs + " " + cp + " ?";
        }

        /** Order-by items as [expression, direction] pairs. */
        List<String[]> order(String orderBy, Map<String, String> named) {
            List<String[]> list = new ArrayList<>();
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return list;
            }
            for (String item : orderBy.split(",")) {
                String[] p = item.trim().split("\\s+");
                String e = named.get(p[0].toLowerCase());
                list.add(new String[]{e != null ? e : (String) col(p[0])[0], p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? " desc" : ""});
            }
            return list;
        }
    }

    private static Object val(DynamicProperty p, Object v) {
        if (p instanceof DynamicSimpleProperty && v != null && !(v instanceof DynamicObject)) {
            try {
                return DB.toJdbc(((DynamicSimpleProperty) p).toDb(v));
            } catch (RuntimeException e) {
                return DB.toJdbc(v);
            }
        }
        return DB.toJdbc(v);
    }

    private static List<Object> flatten(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static List<String> splitTop(String fields) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder sb = new StringBuilder();
        for (char ch : (fields == null ? "" : fields).toCharArray()) {
            if (ch == '\'') {
                quote = !quote;
            } else if (!quote && ch == '(') {
                depth++;
            } else if (!quote && ch == ')') {
                depth--;
            } else if (!quote && depth == 0 && ch == ',') {
                out.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            sb.append(ch);
        }
        out.add(sb.toString());
        out.removeIf(s -> s.trim().isEmpty());
        return out;
    }

    private static DynamicSimpleProperty resultProp(DynamicProperty src, String name) {
        DynamicSimpleProperty p;
        if (!(src instanceof DynamicSimpleProperty) || src instanceof MuliLangTextProp) {
            p = src instanceof MuliLangTextProp ? new TextProp() : new LongProp();
        } else {
            try {
                p = (DynamicSimpleProperty) src.clone();
                p.setDefValue(null);
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        p.setName(name);
        p.setAlias(name);
        p.setDbIgnore(true);
        return p;
    }

    /** Query of the selected fields ("a,b.c,x as y,'k' as z") of an entity. */
    public static Result query(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
        Sql q = new Sql(t);
        Result r = new Result(entity);
        List<DynamicSimpleProperty> props = new ArrayList<>();
        Map<String, String> named = new HashMap<>();
        StringJoiner sel = new StringJoiner(",");
        for (String item : splitTop(fields)) {
            item = item.trim();
            Matcher m = AS.matcher(item);
            String expr = m.matches() ? m.group(1).trim() : item;
            String name = m.matches() ? m.group(2) : item;
            String sqlExpr;
            DynamicProperty src;
            if (expr.startsWith("'") || expr.matches("-?\\d+")) {
                sqlExpr = expr;
                src = expr.startsWith("'") ? new TextProp() : ID;
            } else {
                Object[] c = q.col(expr);
                sqlExpr = (String) c[0];
                src = (DynamicProperty) c[1];
            }
            String label = "c" + props.size();
            sel.add(sqlExpr + " as " + label);
            named.put(name.toLowerCase(), sqlExpr);
            r.names.add(name);
            DynamicSimpleProperty rp = resultProp(src, name);
            props.add(rp);
            r.type.registerProperty(rp);
        }
        String where = q.where(filters);
        StringJoiner ob = new StringJoiner(",", " order by ", "").setEmptyValue("");
        q.order(orderBy, named).forEach(o -> ob.add(o[0] + o[1]));
        String sql = "select " + sel + " from " + t.getAlias() + " t0" + q.joins + where + ob
                + (start > 0 ? " offset " + start + " rows" : "") + (limit > 0 ? " fetch first " + limit + " rows only" : "");
        try (DataSet ds = DB.queryDataSet(entity, null, sql, q.params.toArray())) {
            for (Row row : ds) {
                Object[] v = new Object[props.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = props.get(i).convert(row.get(i));
                }
                r.rows.add(v);
            }
        }
        return r;
    }

    /** Ids of the rows matching the filters, in order, without repeats. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int limit) {
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
        Sql q = new Sql(t);
        String where = q.where(filters);
        List<String[]> order = q.order(orderBy, Collections.emptyMap());
        StringBuilder sb = new StringBuilder("select t0.fid");
        StringJoiner ob = new StringJoiner(",", " order by ", "").setEmptyValue("");
        order.forEach(o -> {
            sb.append(',').append(o[0]);
            ob.add(o[0] + o[1]);
        });
        sb.append(" from ").append(t.getAlias()).append(" t0").append(q.joins).append(where).append(ob);
        Set<Object> ids = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet(entity, null, sb.toString(), q.params.toArray())) {
            for (Row row : ds) {
                if (limit <= 0 || ids.size() < limit) {
                    ids.add(row.get(0));
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /** Full objects (with entries, multi-basedata rows and all languages) of the given ids, in that order. */
    public static DynamicObject[] load(DynamicObjectType t, Collection<?> ids) {
        List<DynamicObject> list = read(t, "fid", null, ids, new ArrayList<>());
        Map<Long, DynamicObject> byId = new HashMap<>();
        list.forEach(o -> byId.put(LongProp.toLong(o.getPkValue()), o));
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : new LinkedHashSet<>(ids)) {
            DynamicObject o = byId.get(toLong(id));
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static Long toLong(Object id) {
        try {
            return LongProp.toLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The referenced basedata row, loaded on first access. */
    public static DynamicObject loadRef(String entity, Object id) {
        if (!EntityMetadataCache.exists(entity)) {
            return null;
        }
        DynamicObject[] a = load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(id));
        return a.length == 0 ? null : a[0];
    }

    /** Cached full objects of the given ids. */
    public static Map<Object, DynamicObject> loadCached(String entity, List<Object> ids) {
        Map<Object, DynamicObject> cache = CACHE.computeIfAbsent(entity, k -> new ConcurrentHashMap<>());
        List<Object> missing = new ArrayList<>();
        ids.forEach(id -> {
            if (!cache.containsKey(toLong(id))) {
                missing.add(id);
            }
        });
        for (DynamicObject o : load(EntityMetadataCache.getDataEntityType(entity), missing)) {
            cache.put(LongProp.toLong(o.getPkValue()), o);
        }
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        ids.forEach(id -> {
            DynamicObject o = cache.get(toLong(id));
            if (o != null) {
                out.put(o.getPkValue(), o);
            }
        });
        return out;
    }

    public static void clearCache(String entity) {
        CACHE.remove(entity);
    }

    private static String in(String col, Collection<?> keys, List<Object> params) {
        StringJoiner j = new StringJoiner(",", col + " in (", ")");
        keys.forEach(k -> {
            params.add(DB.toJdbc(k));
            j.add("?");
        });
        return j.toString();
    }

    private static String pkCol(DynamicObjectType t, String parentCol) {
        return parentCol == null ? "fid" : t.getProperty("pkid") != null ? "fpkid" : "fentryid";
    }

    private static List<DynamicObject> read(DynamicObjectType t, String pkCol, String parentCol, Collection<?> keys, List<Object> parents) {
        List<DynamicObject> out = new ArrayList<>();
        if (keys.isEmpty()) {
            return out;
        }
        List<Object> params = new ArrayList<>();
        String sql = "select * from " + t.getAlias() + " where " + in(parentCol != null ? parentCol : pkCol, keys, params)
                + (parentCol != null ? " order by " + ("fentryid".equals(pkCol) ? "fseq," : "") + pkCol : "");
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet(t.getName(), null, sql, params.toArray())) {
            for (Row row : ds) {
                DynamicObject o = new DynamicObject(t);
                for (IDataEntityProperty p : t.getProperties()) {
                    if (!stored(p) || p instanceof DynamicCollectionProperty) {
                        continue;
                    }
                    Object v = ds.getRowMeta().indexOf(p.getAlias()) < 0 ? null : row.get(p.getAlias());
                    o.set(p instanceof BasedataProp ? p.getName() + "_id" : p.getName(), v);
                }
                byId.put(LongProp.toLong(row.get(pkCol)), o);
                out.add(o);
                parents.add(parentCol == null ? null : LongProp.toLong(row.get(parentCol)));
            }
        }
        List<DynamicProperty> lang = langProps(t);
        if (!lang.isEmpty()) {
            params.clear();
            Set<DynamicObject> fresh = new HashSet<>();
            try (DataSet ds = DB.queryDataSet(t.getName(), null, "select * from " + t.getAlias() + "_l where "
                    + in("fid", byId.keySet(), params), params.toArray())) {
                for (Row row : ds) {
                    DynamicObject o = byId.get(row.getLong("fid"));
                    if (o == null) {
                        continue;
                    }
                    if (fresh.add(o)) {
                        lang.forEach(p -> o.set(p, new LocaleString()));
                    }
                    lang.forEach(p -> ((ILocaleString) o.get(p)).setItem(row.getString("flocaleid"), row.getString(p.getAlias())));
                }
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType it = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                List<Object> ps = new ArrayList<>();
                List<DynamicObject> kids = read(it, pkCol(it, "fid"), "fid", byId.keySet(), ps);
                for (int i = 0; i < kids.size(); i++) {
                    byId.get((Long) ps.get(i)).getDynamicObjectCollection(p).add(kids.get(i));
                }
            }
        }
        return out;
    }

    /** Whether the property has a column of its own. */
    public static boolean stored(IDataEntityProperty p) {
        return !p.isDbIgnore() && p.getAlias() != null && !p.getAlias().isEmpty();
    }

    private static List<DynamicProperty> langProps(DynamicObjectType t) {
        List<DynamicProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MuliLangTextProp && stored(p)) {
                list.add((DynamicProperty) p);
            }
        }
        return list;
    }

    /** Inserts new rows and updates existing ones, with their entries, multi-basedata rows and languages. */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            write(o.getDataEntityType(), o, null, null);
            clearCache(o.getDataEntityType().getName());
        }
    }

    private static boolean zero(Object id) {
        return id == null || "".equals(id) || "0".equals(id.toString());
    }

    private static void write(DynamicObjectType t, DynamicObject o, String parentCol, Object parentId) {
        String pkCol = pkCol(t, parentCol);
        String pkName = "fpkid".equals(pkCol) ? "pkid" : "id";
        Object id = o.get(pkName);
        boolean isNew = zero(id);
        if (isNew) {
            id = DBServiceHelper.genGlobalLongId();
            o.set(pkName, id);
        } else if (parentCol == null) {
            try (DataSet ds = DB.queryDataSet("exists", null, "select 1 from " + t.getAlias() + " where fid=?", new Object[]{id})) {
                isNew = !ds.hasNext();
            }
        } else {
            isNew = true;
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        if (parentCol != null) {
            cols.put(parentCol, parentId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            String a = p.getAlias();
            if (!stored(p) || a.equalsIgnoreCase(pkCol) || p instanceof DynamicCollectionProperty
                    || !isNew && !o.hasValue(p.getName()) && !(p instanceof BasedataProp && o.hasValue(p.getName() + "_id"))) {
                continue;
            }
            if (p instanceof BasedataProp) {
                Long ref = toLong(o.get(p.getName() + "_id"));
                cols.put(a, ref == null ? 0L : ref);
            } else if (p instanceof DynamicSimpleProperty) {
                cols.put(a, DB.toJdbc(((DynamicSimpleProperty) p).toDb(o.get(p))));
            }
        }
        List<Object> params = new ArrayList<>(cols.values());
        if (isNew) {
            StringJoiner names = new StringJoiner(",", "(" + pkCol + (cols.isEmpty() ? "" : ","), ")");
            StringJoiner marks = new StringJoiner(",", "(?" + (cols.isEmpty() ? "" : ","), ")");
            cols.keySet().forEach(k -> {
                names.add(k);
                marks.add("?");
            });
            params.add(0, id);
            DB.update(null, "insert into " + t.getAlias() + names + " values " + marks, params.toArray());
        } else if (!cols.isEmpty()) {
            StringJoiner set = new StringJoiner(",");
            cols.keySet().forEach(k -> set.add(k + "=?"));
            params.add(id);
            DB.update(null, "update " + t.getAlias() + " set " + set + " where " + pkCol + "=?", params.toArray());
        }
        List<DynamicProperty> lang = langProps(t);
        if (lang.stream().anyMatch(p -> o.hasValue(p.getName()))) {
            DB.update(null, "delete from " + t.getAlias() + "_l where fid=?", new Object[]{id});
            Set<String> locales = new LinkedHashSet<>();
            lang.forEach(p -> {
                Object v = o.get(p);
                if (v instanceof ILocaleString) {
                    locales.addAll(((ILocaleString) v).keySet());
                }
            });
            for (String loc : locales) {
                StringBuilder sql = new StringBuilder("insert into " + t.getAlias() + "_l (fpkid,fid,flocaleid");
                List<Object> ps = new ArrayList<>(Arrays.asList(DBServiceHelper.genStringId(), id, loc));
                lang.forEach(p -> {
                    sql.append(',').append(p.getAlias());
                    Object v = o.get(p);
                    ps.add(v instanceof ILocaleString ? ((ILocaleString) v).getItem(loc) : null);
                });
                sql.append(") values (?,?,?").append(String.join("", Collections.nCopies(lang.size(), ",?"))).append(')');
                DB.update(null, sql.toString(), ps.toArray());
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if ((p instanceof EntryProp || p instanceof MulBasedataProp) && o.hasValue(p.getName())) {
                DynamicObjectType it = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                deleteRows(it, false, Collections.singletonList(id));
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p)) {
                    if (p instanceof EntryProp && it.getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    write(it, row, "fid", id);
                }
            }
        }
    }

    /** Deletes rows of a table whose column is among keys, with everything hanging off them. */
    private static void deleteRows(DynamicObjectType t, boolean main, Collection<?> keys) {
        if (keys.isEmpty()) {
            return;
        }
        String pkCol = main ? "fid" : pkCol(t, "fid");
        List<Object> params = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("ids", null, "select " + pkCol + " from " + t.getAlias() + " where " + in("fid", keys, params), params.toArray())) {
            ds.forEach(r -> ids.add(r.get(0)));
        }
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                deleteRows(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), false, ids);
            }
        }
        if (!langProps(t).isEmpty()) {
            params.clear();
            DB.update(null, "delete from " + t.getAlias() + "_l where " + in("fid", ids, params), params.toArray());
        }
        params.clear();
        DB.update(null, "delete from " + t.getAlias() + " where " + in(pkCol, ids, params), params.toArray());
    }

    /** Deletes the rows of the given ids with their entries, links and languages; gives the number of main rows deleted. */
    public static int delete(DynamicObjectType t, Collection<?> ids) {
        List<Object> keys = new ArrayList<>();
        ids.forEach(k -> keys.add(DB.toJdbc(k)));
        List<Object> params = new ArrayList<>();
        int n = 0;
        if (!keys.isEmpty()) {
            try (DataSet ds = DB.queryDataSet("count", null, "select count(*) from " + t.getAlias() + " where " + in("fid", keys, params), params.toArray())) {
                n = ((Number) ds.next().get(0)).intValue();
            }
        }
        deleteRows(t, true, keys);
        clearCache(t.getName());
        return n;
    }
}
