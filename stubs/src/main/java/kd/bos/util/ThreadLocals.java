// Stand-in for the host API: creates thread-local values.
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class ThreadLocals {
    private static final List<ThreadLocal<?>> CREATED = new CopyOnWriteArrayList<>();

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        ThreadLocal<T> local = ThreadLocal.withInitial(initial);
        CREATED.add(local);
        return local;
    }

    /** Ends a request on this thread: every value made here is dropped, as the host does after each request. */
    public static void release() {
        CREATED.forEach(ThreadLocal::remove);
    }
}
