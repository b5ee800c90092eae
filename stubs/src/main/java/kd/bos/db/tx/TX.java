// Stand-in for the host API: real H2 transactions on the current thread's connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    static final class Scope {
        final Connection conn;
        final boolean own;
        boolean rollback;
        int depth = 1;

        Scope(Connection conn, boolean own) {
            this.conn = conn;
            this.own = own;
        }
    }

    /** Joins the running transaction, or starts one. */
    public static TXHandle required() {
        Scope s = SCOPES.get().peek();
        if (s != null) {
            s.depth++;
            return new TXHandle(s);
        }
        return begin(DB.threadConnection(), false);
    }

    /** Starts a transaction of its own on a new connection, apart from any running one. */
    public static TXHandle requiresNew(String name) {
        return begin(DB.newConnection(), true);
    }

    private static TXHandle begin(Connection c, boolean own) {
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Scope s = new Scope(c, own);
        SCOPES.get().push(s);
        return new TXHandle(s);
    }

    /** Connection of the innermost running transaction, or null. */
    public static Connection current() {
        Scope s = SCOPES.get().peek();
        return s == null ? null : s.conn;
    }

    static void end(Scope s) {
        if (--s.depth > 0) {
            return;
        }
        SCOPES.get().remove(s);
        try {
            if (s.rollback) {
                s.conn.rollback();
            } else {
                s.conn.commit();
            }
            s.conn.setAutoCommit(true);
            if (s.own) {
                s.conn.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Transaction end failed", e);
        }
    }
}
