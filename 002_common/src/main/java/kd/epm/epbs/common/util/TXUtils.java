package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXUtils {
    private TXUtils() {
    }

    public static void requiresNew(Consumer<TXHandle> action) {
        requiresNew("epbs.requiresNew", action);
    }

    /**
     * Runs the action in a new transaction of its own, committed on return. An exception rolls it
     * back and is rethrown.
     */
    public static void requiresNew(String name, Consumer<TXHandle> action) {
        try (TXHandle tx = TX.requiresNew(name)) {
            try {
                action.accept(tx);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
