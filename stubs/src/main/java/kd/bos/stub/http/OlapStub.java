// Stand-in for the host API: the OLAP server. POST a JSON object whose "type" is
//   open          connection check of "catalog" -> {"success":true}
//   command       keeps "command" (JSON; "cells":[{"members":{dim:member},"value":v}] for data) as a
//                 transaction of "catalog" with "traceId" and "user" -> {"success":true,"transactionId":"..."}
//   traceQuery    transactions of "catalog" since "startTime" (yyyy-MM-dd[ HH:mm:ss]) whose cells hold
//                 all "members", newest first, "pageSize" per page from "nextToken"
//                 -> {"success":true,"infoList":[{transactionId,traceId,time,value}],"nextToken":"n" or ""}
//   commandQuery  the command of "transactionId" -> {"success":true,"command":{...},"traceId",...}
// Anything else -> {"success":false,"message":...}.
package kd.bos.stub.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class OlapStub implements HttpHandler {
    private final List<JSONObject> transactions = new ArrayList<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject res;
        try {
            res = answer(JSON.parseObject(StubHttpServer.body(ex)));
        } catch (RuntimeException e) {
            res = fail(String.valueOf(e.getMessage()));
        }
        StubHttpServer.send(ex, 200, res);
    }

    private static JSONObject fail(String msg) {
        return new JSONObject().fluentPut("success", false).fluentPut("message", msg);
    }

    private static String fmt(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    private static long parse(String time) {
        if (time == null || time.isEmpty()) {
            return 0L;
        }
        try {
            return new SimpleDateFormat(time.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time " + time);
        }
    }

    private synchronized JSONObject answer(JSONObject req) {
        String type = req == null ? null : req.getString("type");
        String catalog = req == null ? null : req.getString("catalog");
        if ("open".equals(type)) {
            return new JSONObject().fluentPut("success", true);
        }
        if ("command".equals(type)) {
            JSONObject cmd = req.getJSONObject("command");
            if (cmd == null) {
                return fail("no command");
            }
            String id = String.valueOf(transactions.size() + 1);
            transactions.add(new JSONObject().fluentPut("transactionId", id).fluentPut("catalog", catalog)
                    .fluentPut("traceId", req.getLong("traceId")).fluentPut("user", req.getString("user"))
                    .fluentPut("time", System.currentTimeMillis()).fluentPut("command", cmd));
            return new JSONObject().fluentPut("success", true).fluentPut("transactionId", id);
        }
        if ("traceQuery".equals(type)) {
            long since = parse(req.getString("startTime"));
            JSONObject members = req.getJSONObject("members");
            List<JSONObject> found = new ArrayList<>();
            for (int i = transactions.size() - 1; i >= 0; i--) {
                JSONObject t = transactions.get(i);
                JSONArray cells = t.getJSONObject("command").getJSONArray("cells");
                if (!Objects.equals(catalog, t.getString("catalog")) || t.getLongValue("time") < since || cells == null) {
                    continue;
                }
                for (int c = 0; c < cells.size(); c++) {
                    JSONObject cell = cells.getJSONObject(c);
                    if (holds(cell.getJSONObject("members"), members)) {
                        found.add(new JSONObject().fluentPut("transactionId", t.get("transactionId")).fluentPut("traceId", t.get("traceId"))
                                .fluentPut("time", fmt(t.getLongValue("time"))).fluentPut("value", cell.get("value")));
                    }
                }
            }
            String token = req.getString("nextToken");
            int from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
            int size = req.getIntValue("pageSize") > 0 ? req.getIntValue("pageSize") : found.size();
            int to = Math.min(found.size(), from + size);
            return new JSONObject().fluentPut("success", true).fluentPut("infoList", found.subList(Math.min(from, to), to))
                    .fluentPut("nextToken", to < found.size() ? String.valueOf(to) : "");
        }
        if ("commandQuery".equals(type)) {
            for (JSONObject t : transactions) {
                if (t.getString("transactionId").equals(req.getString("transactionId")) && Objects.equals(catalog, t.getString("catalog"))) {
                    return new JSONObject().fluentPut("success", true).fluentPut("transactionId", t.get("transactionId"))
                            .fluentPut("traceId", t.get("traceId")).fluentPut("user", t.get("user"))
                            .fluentPut("time", fmt(t.getLongValue("time"))).fluentPut("command", t.get("command"));
                }
            }
            return fail("transaction " + req.getString("transactionId") + " not found in " + catalog);
        }
        return fail("unknown request type " + type);
    }

    private static boolean holds(JSONObject cellMembers, Map<String, Object> wanted) {
        if (wanted == null) {
            return true;
        }
        for (Map.Entry<String, Object> e : wanted.entrySet()) {
            if (cellMembers == null || !Objects.equals(String.valueOf(e.getValue()), cellMembers.getString(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
