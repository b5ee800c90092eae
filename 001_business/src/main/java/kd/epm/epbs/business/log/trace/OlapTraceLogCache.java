/*
 * Collects trace data for the current thread in a per-thread map and, on close, turns it into one
 * trace operation log row. Helpers store values under keys built from the request trace id. Close
 * reads back the UI operation entry, the multidimensional trace entry and the operation-info
 * entry, merges them with the captured request context and saves the result. Nothing is written
 * unless the multidimensional trace entry exists.
 */
package kd.epm.epbs.business.log.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheLoader;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.epm.epbs.common.util.RequestContextUtil;

public class OlapTraceLogCache  implements AutoCloseable {
    private static final Log logger = LogFactory.getLog(OlapTraceLogCache.class);
    /**
     * Each thread gets its own instance on its first current() call, so the static accessors below
     * all read and write that thread's map.
     */
    private static final ThreadLocal<OlapTraceLogCache> logThreadLocals = ThreadLocals.create(OlapTraceLogCache::new);

    private final Map<Object, Object> map = new ConcurrentHashMap<>();
    /**
     * Captured when the instance is built, so the user, trace id and context used at save time are
     * those current on the thread's first current() call, not those current at close.
     */
    private final RequestContext ctx = RequestContext.get();

    public static OlapTraceLogCache current() {
        return logThreadLocals.get();
    }


    public static Object get(Object key) {
        return current().map.get(key);
    }

    public static void put(Object key, Object value) {
        current().map.put(key, value);
    }

    public static boolean exists(Object key) {
        return current().map.containsKey(key);
    }

    @Override
    public void close() throws Exception {
        saveBeforeDestroyCache();
    }

    public static <T> T get(Object key, CacheLoader<T> loader) {
        return get(key, loader, true);
    }

    /**
     * A null from the loader is returned but never stored, so the loader runs again on the next
     * call; with putToCache false a non-null result is also returned without being stored.
     */
    public static <T> T get(Object key, CacheLoader<T> loader, boolean putToCache) {
        T value = (T) current().map.get(key);
        if (value == null) {
            value = loader.load();
            if (value != null && putToCache) {
                put(key, value);
            }
        }
        return value;
    }

    public static void remove(Object key){
        current().map.remove(key);
    }

    private void saveBeforeDestroyCache(){
        TraceOpLog log = new TraceOpLog();
        log.setUsername(ctx.getUserName());
        log.setTraceid(ctx.getTraceId());
        log.setUserid(ctx.getCurrUserId());


        // The cached UI log takes precedence over OperationContext for name, description and date;
        // the fallback description joins form id, form name and op key with single spaces.
        boolean hasOp = map.containsKey(OlapTraceServiceHelper.getOpCacheKey(ctx));
        if (hasOp){
            TraceOpLog info = (TraceOpLog) map.get(OlapTraceServiceHelper.getOpCacheKey(ctx));
            log.setOpname(info.getOpname());
            log.setOpdesc(info.getOpdesc());
            log.setOpdate(info.getOpdate());
        }else {
            OperationContext op = OperationContext.get();
            if (op != null) {
                log.setOpname(op.getOpMethod());
                log.setOpdesc(op.getFormId() + " " + op.getFormName() + " " + op.getOpKey());
            }
        }

        // Without this entry the method ends without saving anything.
        if (map.containsKey(OlapTraceServiceHelper.getOlapCacheKey(ctx))){
            OlapTraceLog traceLog = (OlapTraceLog) map.get(OlapTraceServiceHelper.getOlapCacheKey(ctx));
            // The call-stack text is kept only when no UI operation log exists.
            if (!hasOp){
                log.setDetail(traceLog.getThreadTrace());
            }

            // The date falls back to now when no cached UI operation log gave one.
            if (log.getOpdate() == null) {
                log.setOpdate(TimeServiceHelper.now());
            }
            log.setUniqueid(traceLog.getUniqueId());
            log.setExtinfo(traceLog.getExtInfo());

            // Type, target and target number come from a separate entry; each is copied only when
            // present, otherwise those columns stay unset.
            OlapTraceLog traceOpInfo=(OlapTraceLog) map.get(OlapTraceServiceHelper.getOlapOpInfoCacheKey(ctx));
            if(null!=traceOpInfo&&null!=traceOpInfo.getOlapOpInfo().getOpType()){
                log.setOptype(traceOpInfo.getOlapOpInfo().getOpType().getCode());
            }
            if(null!=traceOpInfo&&null!=traceOpInfo.getOlapOpInfo().getOpTarget()){
                log.setOptarget(traceOpInfo.getOlapOpInfo().getOpTarget().getCode());
            }
            if(null!=traceOpInfo){
                log.setOptargetnum(traceOpInfo.getOlapOpInfo().getOpTargetNum());
            }


            // Runs the insert under the captured context; a failure is logged and not rethrown, so
            // close does not throw on save errors.
            RequestContextUtil.runWithCtx(ctx, c->{
                try {
                    TraceOpLogHelper.saveTraceOpLog(log);
                } catch (Exception e) {
                    logger.error("OlapTraceLog save error",e);
                }
            });
        }
    }


}
