// Stand-in for the host API: the current request (user, tenant, account) of this thread.
package kd.bos.context;

import java.util.concurrent.ThreadLocalRandom;

/**
 * User, tenant and account come from system properties, read on each call:
 * epbs.user.id (1), epbs.user.name (admin), epbs.tenant.id (epbs), epbs.tenant.code (tenant id),
 * epbs.account.id (1), epbs.org.id (1). Each thread's context has its own trace id.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private String traceId = Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Makes ctx the current thread's context (null drops it, so the next get() starts a new request). */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    private static String prop(String key, String def) {
        String v = System.getProperty(key);
        return v == null || v.isEmpty() ? def : v;
    }

    public long getCurrUserId() {
        return Long.parseLong(prop("epbs.user.id", "1"));
    }

    public String getUserName() {
        return prop("epbs.user.name", "admin");
    }

    public String getTenantId() {
        return prop("epbs.tenant.id", "epbs");
    }

    public String getTenantCode() {
        return prop("epbs.tenant.code", getTenantId());
    }

    public String getAccountId() {
        return prop("epbs.account.id", "1");
    }

    public long getOrgId() {
        return Long.parseLong(prop("epbs.org.id", "1"));
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public String getTraceId() {
        return traceId;
    }
}
