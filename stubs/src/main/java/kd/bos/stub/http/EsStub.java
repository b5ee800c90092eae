// Stand-in for the host API: an Elasticsearch-like document store under /es.
//   GET /es                       alive check
//   POST /es/{index}/_doc         store a document
//   POST /es/{index}/_search      query (bool filter of term, terms, range on dotted fields), from/size,
//                                 sort [{field:{"order"}}] -> hits.total.value and hits.hits[{_source}]
package kd.bos.stub.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EsStub implements HttpHandler {
    private final Map<String, List<JSONObject>> indices = new HashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceAll("^/es/?|/$", "").split("/");
        String body = StubHttpServer.body(ex);
        JSONObject res;
        int status = 200;
        synchronized (this) {
            if (p[0].isEmpty()) {
                res = new JSONObject().fluentPut("status", "green");
            } else if (p.length == 2 && "_doc".equals(p[1]) && "POST".equals(ex.getRequestMethod())) {
                // Unlike Elasticsearch, this stub gives the stored document no _id, and its reply
                // holds only "result".
                indices.computeIfAbsent(p[0], k -> new ArrayList<>()).add(JSON.parseObject(body));
                status = 201;
                res = new JSONObject().fluentPut("result", "created");
            } else if (p.length == 2 && "_search".equals(p[1])) {
                res = search(p[0], body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
            } else {
                status = 400;
                res = new JSONObject().fluentPut("error", "unsupported " + ex.getRequestMethod() + " " + ex.getRequestURI());
            }
        }
        StubHttpServer.send(ex, status, res);
    }

    private JSONObject search(String index, JSONObject req) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject doc : indices.getOrDefault(index, Collections.emptyList())) {
            if (matches(req.getJSONObject("query"), doc)) {
                // Each hit carries only _source, without the _id, _index and _score that
                // Elasticsearch adds.
                hits.add(new JSONObject().fluentPut("_source", doc));
            }
        }
        JSONArray sorts = req.getJSONArray("sort");
        for (int i = sorts == null ? -1 : sorts.size() - 1; i >= 0; i--) {
            JSONObject s = sorts.getJSONObject(i);
            String field = s.keySet().iterator().next();
            int sign = "desc".equals(s.getJSONObject(field).getString("order")) ? -1 : 1;
            // Here null compares lowest, so documents lacking the field come first when ascending;
            // Elasticsearch puts missing values last in both orders by default.
            hits.sort((a, b) -> sign * compare(value(a.getJSONObject("_source"), field), value(b.getJSONObject("_source"), field)));
        }
        int from = req.getIntValue("from");
        // When the request has no size, the size is read as 0 and no hits come back, unlike
        // Elasticsearch, whose default size is 10.
        int to = Math.min(hits.size(), from + req.getIntValue("size"));
        return new JSONObject().fluentPut("hits", new JSONObject().fluentPut("total", new JSONObject().fluentPut("value", hits.size()))
                .fluentPut("hits", hits.subList(Math.min(from, to), to)));
    }

    private static Object value(JSONObject doc, String path) {
        Object v = doc;
        for (String part : path.split("\\.")) {
            v = v instanceof JSONObject ? ((JSONObject) v).get(part) : null;
        }
        return v;
    }

    /** A document matches when it meets every clause of the bool filter. */
    private static boolean matches(JSONObject q, JSONObject doc) {
        JSONArray filter = q == null ? null : q.getJSONObject("bool").getJSONArray("filter");
        for (int i = 0; filter != null && i < filter.size(); i++) {
            JSONObject c = filter.getJSONObject(i);
            String kind = c.keySet().iterator().next();
            JSONObject cond = c.getJSONObject(kind);
            String field = cond.keySet().iterator().next();
            Object v = value(doc, field);
            Object arg = cond.get(field);
            boolean ok;
            switch (kind) {
                case "term":
                    ok = equal(v, arg);
                    break;
                case "terms":
                    ok = ((Collection<?>) arg).stream().anyMatch(a -> equal(v, a));
                    break;
                case "range":
                    JSONObject r = (JSONObject) arg;
                    // Only gte and lte are read. A range with only gt or lt matches every document
                    // that has the field, whereas Elasticsearch applies those bounds.
                    ok = v != null && (!r.containsKey("gte") || compare(v, r.get("gte")) >= 0) && (!r.containsKey("lte") || compare(v, r.get("lte")) <= 0);
                    break;
                default:
                    throw new IllegalArgumentException("unsupported query " + kind);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(Object v, Object arg) {
        return v != null && arg != null && compare(v, arg) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
