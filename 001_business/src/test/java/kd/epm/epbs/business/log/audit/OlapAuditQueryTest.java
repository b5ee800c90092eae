/*
 * Checks OlapAuditServiceHelper's audit search body, its paging against an in-process HTTP audit
 * store, and the token paging of OlapOpLogHelper's trace query. seed starts the HTTP server and
 * points epbs.es.url at it. It registers data source DS93 and model 93100 (cube M93, app bgmd)
 * against the server's OLAP endpoint. It then posts five audit events and five OLAP commands.
 * restoreStore puts the store URL back after every test, because one test redirects it.
 */
package kd.epm.epbs.business.log.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.http.StubHttpServer;
import kd.bos.util.HttpClientUtils;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.common.bean.Page;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The audit search body built from the query conditions, its paging rules against the stand-in
 * audit store, and the paging of the OLAP trace query.
 */
class OlapAuditQueryTest {
    /**
     * Server base URL, shared by seed and restoreStore.
     */
    private static String base;

    @BeforeAll
    static void seed() throws Exception {
        base = "http://127.0.0.1:" + StubHttpServer.start();
        System.setProperty("epbs.es.url", base + "/es");
        DB.execute(DBRoute.of("epbs"), "insert into t_epbs_datasource (fid, fnumber, fdataconnect) values (93000, 'DS93', ?)",
                new Object[]{base + "/bos-olap-webserver/services/httpolap"});
        DB.execute(DBRoute.of("epbs"), "insert into t_epbs_model (fid, fnumber, fappnum, fdatasourceid) values (93100, 'M93', 'bgmd', 93000)", new Object[0]);
        for (int i = 1; i <= 5; i++) {
            // Events q1 to q5 go to the bgmd audit index with rising optime, so a newest-first
            // search returns q5 down to q1.
            HttpClientUtils.postjson(base + "/es/epbs_olap_audit_bgmd/_doc", null, "{\"eventid\":\"q" + i
                    + "\",\"modelid\":93100,\"cube\":\"M93\",\"userid\":1,\"optype\":\"save\",\"optime\":\"2026-01-0" + i + " 08:00:00\"}");
            // Command i carries traceId i and cell value i, so a trace's value text equals its
            // trace id.
            HttpClientUtils.postjson(base + "/bos-olap-webserver/services/httpolap", null, "{\"type\":\"command\",\"catalog\":\"M93\",\"traceId\":"
                    + i + ",\"command\":{\"cells\":[{\"members\":{\"Entity\":\"E1\"},\"value\":" + i + "}]}}");
        }
    }

    @AfterEach
    void restoreStore() {
        // Undoes the redirect made in pagesCountFromOneWithinTheStoreWindow; test order is not
        // fixed.
        System.setProperty("epbs.es.url", base + "/es");
    }

    private static AuditLogQueryParam param() {
        return new AuditLogQueryParam(93100L, "M93", new Date(1767168000000L), null); // 2025-12-31
    }

    @Test
    void queryHoldsEveryGivenConditionAndSkipsEmptyOnes() {
        AuditLogQueryParam p = new AuditLogQueryParam(7L, "C1", null, null);
        p.setUserIds(new long[]{3, 4});
        // The empty item between the commas adds no optype value.
        p.setTransactionTag("save,,import");
        Map<String, Set<String>> members = new LinkedHashMap<>();
        members.put("Entity", new LinkedHashSet<>(Arrays.asList("E1", "E2")));
        // A dimension with no members adds no clause.
        members.put("Account", Collections.emptySet());
        p.setDimMemberMap(members);
        // from 20 and size 10 are copied unchanged into the body.
        JSONObject q = OlapAuditServiceHelper.buildQuery(p, 20, 10);
        // Clauses come in a fixed order: model, cube, users, operation types, then one terms
        // clause per dimension under members.<name>.
        assertEquals("[{\"term\":{\"modelid\":7}},{\"term\":{\"cube\":\"C1\"}},{\"terms\":{\"userid\":[3,4]}},"
                + "{\"terms\":{\"optype\":[\"save\",\"import\"]}},{\"terms\":{\"members.Entity\":[\"E1\",\"E2\"]}}]",
                q.getJSONObject("query").getJSONObject("bool").getJSONArray("filter").toJSONString());
        assertEquals("[{\"optime\":{\"order\":\"desc\"}}]", q.getJSONArray("sort").toJSONString());
        assertEquals(20, q.getIntValue("from"));
        assertEquals(10, q.getIntValue("size"));

        // Without the cube filter the cube term is dropped. With both times set, one range clause
        // holds gte and lte, and the sort turns ascending.
        p.setFilterCube(false);
        p.setSortByTimeAsc(true);
        p.setStartTime(new Date(0));
        p.setEndTime(new Date(0));
        q = OlapAuditServiceHelper.buildQuery(p, 0, 1);
        String filter = q.getJSONObject("query").getJSONObject("bool").getJSONArray("filter").toJSONString();
        assertFalse(filter.contains("cube"));
        assertTrue(filter.contains("{\"range\":{\"optime\":{\"gte\":\"1970-01-01"));
        assertTrue(filter.contains("\"lte\":\"1970-01-01"));
        assertEquals("[{\"optime\":{\"order\":\"asc\"}}]", q.getJSONArray("sort").toJSONString());
    }

    @Test
    void pagesCountFromOneWithinTheStoreWindow() {
        // Pages count from 1: page 2 of size 2 skips q5 and q4 and returns q3 and q2, while the
        // total stays 5.
        Page<AuditLogBill> p = OlapAuditServiceHelper.search(param(), 2, 2);
        assertEquals(5, p.getTotal());
        assertEquals(Arrays.asList("q3", "q2"), p.getRecords().stream().map(AuditLogBill::getEventId).collect(Collectors.toList()));
        // Page 0 is treated as page 1, so size 1 returns the newest event q5.
        assertEquals(Collections.singletonList("q5"), OlapAuditServiceHelper.search(param(), 0, 1).getRecords().stream()
                .map(AuditLogBill::getEventId).collect(Collectors.toList()));
        // Size 0 becomes DEFAULT_SIZE, which here is large enough to return all 5 events.
        p = OlapAuditServiceHelper.search(param(), 1, 0);
        assertEquals(OlapAuditServiceHelper.DEFAULT_SIZE, p.getSize());
        assertEquals(5, p.getRecords().size());
        // Page 10001 of size 1 lies beyond the store's result window; the test expects no records
        // and a total of 0.
        p = OlapAuditServiceHelper.search(param(), 10001, 1);
        assertEquals(0, p.getRecords().size());
        assertEquals(0, p.getTotal());

        // Points the store at an address that refuses connections. The search returns a message
        // naming that host and port, and no records, instead of throwing.
        System.setProperty("epbs.es.url", "http://127.0.0.1:1/es");
        p = OlapAuditServiceHelper.search(param(), 1, 2);
        assertTrue(p.getMessage().contains("127.0.0.1:1"));
        assertTrue(p.getRecords().isEmpty());
    }

    @Test
    void traceQueryPagesByTokenAndReportsAnUnknownCube() {
        // Traces for Entity E1, two per page, newest first: an empty token gives values 5 and 4,
        // and the returned token gives 3 and 2.
        OlapTraceResult r = OlapOpLogHelper.queryTransactionTraceInfo(93100L, "M93", Collections.singletonMap("Entity", "E1"), "2000-01-01 00:00:00", 2, "");
        assertEquals(Arrays.asList("5", "4"), r.getInfoList().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        r = OlapOpLogHelper.queryTransactionTraceInfo(93100L, "M93", Collections.singletonMap("Entity", "E1"), "2000-01-01 00:00:00", 2, r.getNextToken());
        assertEquals(Arrays.asList("3", "2"), r.getInfoList().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals(Long.valueOf(3), r.getInfoList().get(0).getTraceId());
        // An unknown trace id yields text containing "not found", and an unknown cube with a null
        // model id yields an unsuccessful result.
        assertTrue(OlapOpLogHelper.queryTransactionCommandInfo("M93", "999999").contains("not found"));
        assertFalse(OlapOpLogHelper.queryTransactionTraceInfo(null, "NOPE", null, null, 1, "").isSuccess());
    }
}
