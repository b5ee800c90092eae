// Stand-in for the host API: a handle on a running transaction; close() commits, or rolls back when marked.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.Scope scope;
    private boolean closed;

    TXHandle(TX.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(scope);
        }
    }
}
