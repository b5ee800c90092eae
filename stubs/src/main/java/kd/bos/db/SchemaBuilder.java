// Stand-in for the host API: creates the tables of every entity found in the metadata on the classpath;
// a new database (no table before) then gets the preset data of every classpath script data/*.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.impl.OrmEngine;

class SchemaBuilder {
    static void createAll(Connection c) throws SQLException {
        boolean isNew;
        try (ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE"})) {
            isNew = !rs.next();
        }
        try (Statement st = c.createStatement()) {
            for (String name : EntityMetadataCache.allEntityNames()) {
                try {
                    for (String sql : ddl(EntityMetadataCache.getDataEntityType(name), "fid", null)) {
                        st.execute(sql);
                    }
                } catch (RuntimeException | SQLException e) {
                    throw new IllegalStateException("Cannot create the tables of entity " + name, e);
                }
            }
            for (String script : isNew ? EntityMetadataCache.resourceNames("data", ".sql") : Collections.<String>emptySet()) {
                String text = EntityMetadataCache.resourceText("data/" + script + ".sql").replaceAll("(?m)^\\s*--.*$", "");
                for (String sql : text.split(";[ \\t]*(\\r?\\n|$)")) {
                    try {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    } catch (SQLException e) {
                        throw new IllegalStateException("Preset data data/" + script + ".sql failed: " + sql, e);
                    }
                }
            }
        }
    }

    /** Statements creating the table of a type (key column pk; parent column for entries) and its side tables. */
    static List<String> ddl(DynamicObjectType t, String pk, String parent) {
        List<String> out = new ArrayList<>();
        Map<String, String> cols = new LinkedHashMap<>();
        Map<String, String> lang = new LinkedHashMap<>();
        cols.put(pk, "bigint not null primary key");
        if (parent != null) {
            cols.put(parent, "bigint default 0");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                out.addAll(ddl(((EntryProp) p).getDynamicCollectionItemPropertyType(), "fentryid", "fid"));
            } else if (!OrmEngine.stored(p)) {
                continue;
            } else if (p instanceof BasedataProp) {
                cols.putIfAbsent(p.getAlias(), "bigint default 0");
            } else if (p instanceof MulBasedataProp) {
                out.add("create table if not exists " + p.getAlias()
                        + " (fpkid bigint not null primary key, fid bigint default 0, fbasedataid bigint default 0)");
            } else if (p instanceof DynamicSimpleProperty) {
                cols.putIfAbsent(p.getAlias(), ((DynamicSimpleProperty) p).getDbType());
                if (p instanceof MuliLangTextProp) {
                    lang.put(p.getAlias(), "varchar");
                }
            }
        }
        out.addAll(0, table(t.getAlias(), cols));
        if (!lang.isEmpty()) {
            Map<String, String> l = new LinkedHashMap<>();
            l.put("fpkid", "varchar(36) not null primary key");
            l.put("fid", "bigint default 0");
            l.put("flocaleid", "varchar(20)");
            l.putAll(lang);
            out.addAll(table(t.getAlias() + "_l", l));
        }
        return out;
    }

    private static List<String> table(String name, Map<String, String> cols) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder("create table if not exists ").append(name).append(" (");
        cols.forEach((k, v) -> sb.append(k).append(' ').append(v).append(','));
        sb.setCharAt(sb.length() - 1, ')');
        out.add(sb.toString());
        cols.forEach((k, v) -> out.add("alter table " + name + " add column if not exists " + k + " " + v.replace(" not null primary key", "")));
        return out;
    }
}
