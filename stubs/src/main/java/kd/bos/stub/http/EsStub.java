// Stand-in for the host API: an Elasticsearch-like document store under /es.
//   GET|HEAD /es                        alive check
//   PUT /es/{index}                     create index (body: settings/mappings, kept) ; HEAD /es/{index}: 200 or 404
//   POST /es/{index}/_doc[/{id}], PUT /es/{index}/_doc/{id}   store a document (index made on first use)
//   POST /es[/{index}]/_bulk            ndjson "index"/"create" actions with their documents
//   GET|POST /es/{index}/_search        query (match_all, term, terms, range, bool must/filter/should/must_not),
//                                       from/size, sort -> hits.total.value and hits.hits[{_id,_source}]
// {index} may list several names separated by commas and use "*".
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

class EsStub implements HttpHandler {
    private final Map<String, Map<String, JSONObject>> indices = new LinkedHashMap<>();
    private final Map<String, Object> mappings = new LinkedHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceAll("^/es/?|/$", "").split("/");
        String method = ex.getRequestMethod();
        String body = StubHttpServer.body(ex);
        Object res;
        int status = 200;
        synchronized (this) {
            if (p[0].isEmpty()) {
                res = new JSONObject().fluentPut("name", "stub").fluentPut("cluster_name", "epbs").fluentPut("status", "green");
            } else if ("_bulk".equals(p[p.length - 1])) {
                res = bulk(p.length > 1 ? p[0] : null, body);
            } else if (p.length == 1 && "PUT".equals(method)) {
                if (indices.containsKey(p[0])) {
                    status = 400;
                    res = error("resource_already_exists_exception", "index " + p[0] + " already exists");
                } else {
                    indices.put(p[0], new LinkedHashMap<>());
                    mappings.put(p[0], body.isEmpty() ? new JSONObject() : JSON.parse(body));
                    res = new JSONObject().fluentPut("acknowledged", true).fluentPut("index", p[0]);
                }
            } else if (p.length == 1) {
                status = indices.containsKey(p[0]) ? 200 : 404;
                res = status == 200 ? new JSONObject().fluentPut(p[0], new JSONObject().fluentPut("mappings", mappings.get(p[0])))
                        : error("index_not_found_exception", "no such index " + p[0]);
            } else if ("_doc".equals(p[1]) && ("POST".equals(method) || "PUT".equals(method))) {
                res = store(p[0], p.length > 2 ? p[2] : null, JSON.parseObject(body));
                status = "created".equals(((JSONObject) res).get("result")) ? 201 : 200;
            } else if ("_search".equals(p[1])) {
                res = search(p[0], body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
            } else {
                status = 400;
                res = error("illegal_argument_exception", "unsupported " + method + " " + ex.getRequestURI());
            }
        }
        StubHttpServer.send(ex, status, res);
    }

    private static JSONObject error(String type, String reason) {
        return new JSONObject().fluentPut("error", new JSONObject().fluentPut("type", type).fluentPut("reason", reason));
    }

    private JSONObject store(String index, String id, JSONObject doc) {
        String docId = id == null || id.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : id;
        JSONObject old = indices.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(docId, doc);
        return new JSONObject().fluentPut("_index", index).fluentPut("_id", docId).fluentPut("result", old == null ? "created" : "updated");
    }

    private JSONObject bulk(String index, String body) {
        JSONArray items = new JSONArray();
        String[] lines = body.split("\n");
        for (int i = 0; i + 1 < lines.length; i += 2) {
            JSONObject action = JSON.parseObject(lines[i]);
            JSONObject meta = action.containsKey("index") ? action.getJSONObject("index") : action.getJSONObject("create");
            String target = meta != null && meta.getString("_index") != null ? meta.getString("_index") : index;
            items.add(new JSONObject().fluentPut("index", store(target, meta == null ? null : meta.getString("_id"), JSON.parseObject(lines[i + 1]))));
        }
        return new JSONObject().fluentPut("errors", false).fluentPut("items", items);
    }

    private JSONObject search(String indexExpr, JSONObject req) {
        List<JSONObject> hits = new ArrayList<>();
        for (Map.Entry<String, Map<String, JSONObject>> idx : indices.entrySet()) {
            if (!names(indexExpr, idx.getKey())) {
                continue;
            }
            for (Map.Entry<String, JSONObject> d : idx.getValue().entrySet()) {
                if (matches(req.getJSONObject("query"), d.getValue())) {
                    hits.add(new JSONObject().fluentPut("_index", idx.getKey()).fluentPut("_id", d.getKey()).fluentPut("_score", 1.0)
                            .fluentPut("_source", d.getValue()));
                }
            }
        }
        Object sort = req.get("sort");
        List<Object> sorts = sort == null ? Collections.emptyList() : sort instanceof JSONArray ? (JSONArray) sort : Collections.singletonList(sort);
        for (int i = sorts.size() - 1; i >= 0; i--) {
            Object s = sorts.get(i);
            String field = s instanceof String ? (String) s : ((JSONObject) s).keySet().iterator().next();
            Object order = s instanceof String ? "asc" : ((JSONObject) s).get(field);
            boolean desc = "desc".equals(order instanceof JSONObject ? ((JSONObject) order).getString("order") : order);
            hits.sort((a, b) -> (desc ? -1 : 1) * compare(value(a.getJSONObject("_source"), field), value(b.getJSONObject("_source"), field)));
        }
        int from = req.getIntValue("from");
        int size = req.containsKey("size") ? req.getIntValue("size") : 10;
        int to = Math.min(hits.size(), from + size);
        return new JSONObject().fluentPut("took", 0).fluentPut("timed_out", false).fluentPut("hits", new JSONObject()
                .fluentPut("total", new JSONObject().fluentPut("value", hits.size()).fluentPut("relation", "eq"))
                .fluentPut("hits", hits.subList(Math.min(from, to), to)));
    }

    private static boolean names(String expr, String index) {
        for (String e : expr.split(",")) {
            if (Pattern.matches(("\\Q" + e + "\\E").replace("*", "\\E.*\\Q"), index) || "_all".equals(e)) {
                return true;
            }
        }
        return false;
    }

    private static Object value(JSONObject doc, String path) {
        Object v = doc;
        for (String part : path.replaceAll("\\.keyword$", "").split("\\.")) {
            v = v instanceof JSONObject ? ((JSONObject) v).get(part) : null;
        }
        return v;
    }

    private boolean matches(JSONObject q, JSONObject doc) {
        if (q == null || q.containsKey("match_all")) {
            return true;
        }
        if (q.containsKey("bool")) {
            JSONObject b = q.getJSONObject("bool");
            for (String k : new String[]{"must", "filter"}) {
                for (JSONObject c : clauses(b.get(k))) {
                    if (!matches(c, doc)) {
                        return false;
                    }
                }
            }
            for (JSONObject c : clauses(b.get("must_not"))) {
                if (matches(c, doc)) {
                    return false;
                }
            }
            List<JSONObject> should = clauses(b.get("should"));
            return should.isEmpty() || should.stream().anyMatch(c -> matches(c, doc));
        }
        String kind = q.keySet().iterator().next();
        JSONObject cond = q.getJSONObject(kind);
        String field = cond.keySet().iterator().next();
        Object v = value(doc, field);
        Object arg = cond.get(field);
        switch (kind) {
            case "term":
                return equal(v, arg instanceof JSONObject ? ((JSONObject) arg).get("value") : arg);
            case "terms":
                return ((Collection<?>) arg).stream().anyMatch(a -> equal(v, a));
            case "range":
                JSONObject r = (JSONObject) arg;
                return v != null && (!r.containsKey("gte") || compare(v, r.get("gte")) >= 0) && (!r.containsKey("gt") || compare(v, r.get("gt")) > 0)
                        && (!r.containsKey("lte") || compare(v, r.get("lte")) <= 0) && (!r.containsKey("lt") || compare(v, r.get("lt")) < 0);
            default:
                throw new IllegalArgumentException("unsupported query " + kind);
        }
    }

    private static List<JSONObject> clauses(Object o) {
        List<JSONObject> list = new ArrayList<>();
        if (o instanceof JSONArray) {
            ((JSONArray) o).forEach(c -> list.add((JSONObject) c));
        } else if (o instanceof JSONObject) {
            list.add((JSONObject) o);
        }
        return list;
    }

    private static boolean equal(Object v, Object arg) {
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().anyMatch(e -> equal(e, arg));
        }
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
