package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;

public class RequestContextUtil {
    private RequestContextUtil() {
    }

    /**
     * Runs the action with ctx as this thread's context and puts the previous context back
     * afterwards, also when the action throws.
     */
    public static void runWithCtx(RequestContext ctx, Consumer<RequestContext> action) {
        RequestContext old = RequestContext.getOrCreate();
        RequestContext.set(ctx);
        try {
            action.accept(ctx);
        } finally {
            RequestContext.set(old);
        }
    }
}
