// Stand-in for the host API: builds a delete-and-insert script of the rows of one table.
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {
    /**
     * Script of the rows of table matching the where text (an SQL condition): one DELETE line, then one
     * INSERT line per row; "" when no row matches. The result map holds it under "sql".
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, String orderBy, Object[] params) {
        // The host's databases refuse an empty IN list, though H2 takes it.
        if (where != null && where.matches("(?is).*\\bin\\s*\\(\\s*\\).*")) {
            throw new IllegalArgumentException("empty IN list: " + where);
        }
        String cond = where == null || where.trim().isEmpty() ? "1=1" : where;
        String sql = "select " + fields + " from " + table + " where " + cond + (orderBy == null ? "" : " order by " + orderBy);
        String nl = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        try (DataSet ds = DB.queryDataSet("ksql", route, sql, params)) {
            for (Row row : ds) {
                if (sb.length() == 0) {
                    sb.append("DELETE FROM ").append(table).append(" WHERE ").append(cond).append(';').append(nl);
                }
                StringJoiner vals = new StringJoiner(", ", "INSERT INTO " + table + " (" + fields.replace(" ", "") + ") VALUES (", ");");
                for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                    vals.add(literal(row.get(i)));
                }
                sb.append(vals).append(nl);
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("sql", sb.toString());
        return map;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Date) {
            return "{ts '" + new java.sql.Timestamp(((Date) v).getTime()).toString().replaceAll("\\.0$", "") + "'}";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
