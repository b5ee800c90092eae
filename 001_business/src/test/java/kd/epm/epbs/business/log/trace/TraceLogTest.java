/*
 * Checks the per-request trace log. OlapTraceServiceHelper caches the operation info and logs of
 * the current request, and closing OlapTraceLogCache.current() writes one epbs_traceoplog row.
 * TraceOpLogHelper then reads that row back by unique id or hex trace id. fillTracemsg matches
 * trace records to logs, also by the shorter unique id of older logs, and drops records the user
 * and type filters reject. Each cache test runs on a fresh thread so its request state starts
 * empty.
 */
package kd.epm.epbs.business.log.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;

import org.junit.jupiter.api.Test;

/**
 * Another app caches trace data for a request, closing the cache writes epbs_traceoplog, and
 * the log query reads it back, also by the shortened id of older logs.
 */
class TraceLogTest {

    /**
     * An app log entry with name, description and the current time.
     */
    private static AppLogInfo appLog(String name, String desc) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(name);
        info.setOpDescription(desc);
        info.setOpTime(new Date());
        return info;
    }

    /**
     * A trace record with only its trace id set.
     */
    private static TransactionTraceInfo trace(long traceId) {
        TransactionTraceInfo t = new TransactionTraceInfo();
        t.setTraceId(traceId);
        return t;
    }

    /** Runs the body as one request on a thread of its own, as the host runs requests. */
    private static void inRequest(Callable<?> body) throws Exception {
        // A new single thread per call gives each body its own request state. get() rethrows a
        // failed assertion wrapped in ExecutionException, so the test still fails.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            ex.submit(body).get();
        } finally {
            ex.shutdown();
        }
    }

    @Test
    void closeWritesOneRowFromTheCachedTraceData() throws Exception {
        inRequest(this::writeAndReadBack);
    }

    private Object writeAndReadBack() throws Exception {
        // Operation type and target come from suppliers, and the next call adds the target number
        // N-01.
        OlapTraceServiceHelper.setTraceOpInfo(() -> "import", () -> "cube");
        OlapTraceServiceHelper.setTraceOpInfo("N-01");
        assertEquals("import", OlapTraceServiceHelper.getOlapOpInfo().getOpType().getCode());
        OlapTraceServiceHelper.setTraceLog(Arrays.asList(appLog("save", "D1"), appLog("audit", "D2")));
        // The first id given becomes the row's unique id together with its extra info; the test
        // expects the second id, 770002, never to be written.
        OlapTraceServiceHelper.setTraceLog(770001L, "ext-1");
        OlapTraceServiceHelper.setTraceLog(770002L, "dropped");
        // Closing the request's cache is what writes the row.
        OlapTraceLogCache.current().close();

        DynamicObject row = TraceOpLogHelper.queryTraceOpLog(Collections.singleton(770001L), null, null).get(770001L);
        assertEquals("import", row.getString("optype"));
        assertEquals("cube", row.getString("optarget"));
        assertEquals("N-01", row.getString("optargetnum"));
        assertEquals(RequestContext.get().getUserName(), row.getString("username"));
        assertTrue(TraceOpLogHelper.queryTraceOpLog(Collections.singleton(770002L), null, null).isEmpty());
        // The row is also found by the hex form of its unique id. The test expects opname from the
        // first app log, and opdesc "D1;audit" built from both logs.
        DynamicObject detail = TraceOpLogHelper.queryTraceOpLogByTraceid(TraceIdUtil.idToHex(770001L)).get(0);
        assertEquals("save", detail.getString("opname"));
        assertEquals("D1;audit", detail.getString("opdesc"));
        assertEquals("ext-1", detail.getString("extinfo"));
        return null;
    }

    @Test
    void uniqueIdDefaultsToTheTraceIdAndNothingIsWrittenWithoutIt() throws Exception {
        // Only a target number is cached and no trace log is set, so closing writes nothing for
        // the request's trace id.
        inRequest(() -> {
            OlapTraceServiceHelper.setTraceOpInfo("N-02");
            OlapTraceLogCache.current().close();
            long id = TraceIdUtil.hexToId(RequestContext.get().getTraceId());
            assertTrue(TraceOpLogHelper.queryTraceOpLog(Collections.singleton(id), null, null).isEmpty());
            // with no UI log cached, the running operation names the log
            OperationContext.set(new OperationContext("f1", "F1", "import", "doImport"));
            // A null id makes the request's own trace id the unique id.
            OlapTraceServiceHelper.setTraceLog(null, "by trace id");
            OlapTraceLogCache.current().close();
            // The target number cached before the first close is still in the row written by the
            // second close.
            assertEquals("N-02", TraceOpLogHelper.queryTraceOpLog(Collections.singleton(id), null, null).get(id).getString("optargetnum"));
            DynamicObject fallback = TraceOpLogHelper.queryTraceOpLogByTraceid(RequestContext.get().getTraceId()).get(0);
            assertEquals("doImport", fallback.getString("opname"));
            assertNotNull(fallback.get("opdate"));
            return null;
        });
    }

    @Test
    void unmatchedTransactionsRetryWithTheShortenedIdAndFiltersDropOthers() {
        TraceOpLog log = new TraceOpLog();
        // Saved under the short unique id 5501, as older logs are.
        log.setUniqueid(5501L);
        log.setUserid(88L);
        log.setUsername("u88");
        log.setOptype("t1");
        log.setOpname("old op");
        TraceOpLogHelper.saveTraceOpLog(log);
        // 550112345678 has no row of its own, but the test expects its lookup to reach the row
        // saved as 5501. 990112345678 matches nothing, so its log carries no user name.
        List<TransactionTraceInfo> list = new ArrayList<>(Arrays.asList(trace(550112345678L), trace(990112345678L)));
        TraceOpLogHelper.fillTracemsg(list, null, null);
        assertEquals("u88", list.get(0).getOpLog().getUsername());
        assertNull(list.get(1).getOpLog().getUsername());
        assertEquals("old op", TraceOpLogHelper.queryTraceOpLogByTraceid(TraceIdUtil.idToHex(550112345678L)).get(0).getString("opname"));

        List<TransactionTraceInfo> filtered = new ArrayList<>(Collections.singletonList(trace(5501L)));
        // User 88 and optype t1 both match, so the record stays; the empty item in "t0,,t1" is
        // harmless.
        TraceOpLogHelper.fillTracemsg(filtered, Collections.singletonList(88L), "t0,,t1");
        assertEquals(1, filtered.size());
        // User 89 does not match, so the record is removed from the list.
        TraceOpLogHelper.fillTracemsg(filtered, Collections.singletonList(89L), null);
        assertTrue(filtered.isEmpty());
    }
}
