// Stand-in for the host API: runs SQL on the one embedded H2 database, opened (and its tables created) on first use.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;

public class DB {
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static volatile boolean ready;

    private static String url() {
        return System.getProperty("epbs.db.url", "jdbc:h2:file:./epbs-data/epbs;AUTO_SERVER=TRUE");
    }

    private static void init() {
        if (!ready) {
            synchronized (DB.class) {
                if (!ready) {
                    try (Connection c = DriverManager.getConnection(url(), "sa", "")) {
                        SchemaBuilder.createAll(c);
                    } catch (SQLException e) {
                        throw new IllegalStateException("Cannot open database " + url(), e);
                    }
                    ready = true;
                }
            }
        }
    }

    /** A new connection of its own (caller closes it). */
    public static Connection newConnection() {
        init();
        try {
            return DriverManager.getConnection(url(), "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This thread's connection (auto-commit outside transactions). */
    public static Connection threadConnection() {
        Connection c = CONN.get();
        try {
            if (c == null || c.isClosed()) {
                c = newConnection();
                CONN.set(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    private static Connection conn() {
        Connection c = TX.current();
        return c != null ? c : threadConnection();
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    public static Object toJdbc(Object v) {
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** Runs an update and gives the number of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return params.isEmpty() ? new int[0] : ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    names.add(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] r = new Object[names.size()];
                    for (int i = 0; i < r.length; i++) {
                        Object v = rs.getObject(i + 1);
                        r[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
                    }
                    rows.add(r);
                }
                return new DataSet(names, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** Column names of a table, lower case, in table order. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> list = new ArrayList<>();
        DataSet ds = queryDataSet("columns", route, "select column_name from information_schema.columns "
                + "where upper(table_name)=? and table_schema=schema() order by ordinal_position", new Object[]{table.toUpperCase(Locale.ENGLISH)});
        ds.forEach(r -> list.add(r.getString("column_name").toLowerCase(Locale.ENGLISH)));
        return list;
    }
}
