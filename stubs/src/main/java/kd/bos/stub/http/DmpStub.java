// Stand-in for the host API: the DMP bug service under /dmp.
//   POST /dmp/api/getAppToken.do {appId, appSecret, accountId, tenantid} -> {"state":"success","data":{"app_token"}}
//   POST /dmp/api/login.do {user, usertype, accountId, tenantid, apptoken} -> {"state":"success","data":{"access_token"}}
//        (only with a token given out by getAppToken)
//   POST /dmp/kapi/app/dmp/DmpBugApi?access_token=.. {"action":"insert","data":[bug...]} -> {"success":"true","data":[new bug ids]}
//        (the bugs are kept, each with its new "id")
//   GET  /dmp/kapi/app/dmp/DmpBugApi -> {"success":"true","data":[every bug kept]}
package kd.bos.stub.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class DmpStub implements HttpHandler {
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final JSONArray bugs = new JSONArray();

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String body = StubHttpServer.body(ex);
        JSONObject req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        JSONObject res = new JSONObject();
        if (path.endsWith("/api/getAppToken.do")) {
            if (empty(req, "appId") || empty(req, "appSecret")) {
                res.fluentPut("state", "fail").fluentPut("message", "appId and appSecret are required");
            } else {
                String token = UUID.randomUUID().toString();
                appTokens.add(token);
                res.fluentPut("state", "success").fluentPut("data", new JSONObject().fluentPut("app_token", token));
            }
        } else if (path.endsWith("/api/login.do")) {
            if (empty(req, "user") || req.getString("apptoken") == null || !appTokens.contains(req.getString("apptoken"))) {
                res.fluentPut("state", "fail").fluentPut("message", "invalid app token or user");
            } else {
                String token = UUID.randomUUID().toString();
                accessTokens.add(token);
                res.fluentPut("state", "success").fluentPut("data", new JSONObject().fluentPut("access_token", token));
            }
        } else if (path.endsWith("/kapi/app/dmp/DmpBugApi") && "GET".equals(ex.getRequestMethod())) {
            res.fluentPut("success", "true").fluentPut("data", bugs);
        } else if (path.endsWith("/kapi/app/dmp/DmpBugApi")) {
            String token = query == null ? null : query.replaceAll("(^|.*&)access_token=([^&]*).*", "$2");
            if (token == null || !accessTokens.contains(token)) {
                res.fluentPut("success", "false").fluentPut("message", "invalid access token");
            } else if (!"insert".equals(req.getString("action")) || req.getJSONArray("data") == null) {
                res.fluentPut("success", "false").fluentPut("message", "only action insert with data is supported");
            } else {
                JSONArray ids = new JSONArray();
                for (Object bug : req.getJSONArray("data")) {
                    bugs.add(((JSONObject) bug).fluentPut("id", bugs.size() + 1));
                    ids.add(bugs.size());
                }
                res.fluentPut("success", "true").fluentPut("data", ids);
            }
        } else {
            StubHttpServer.send(ex, 404, new JSONObject().fluentPut("state", "fail").fluentPut("message", "no such api " + path));
            return;
        }
        StubHttpServer.send(ex, 200, res);
    }

    private static boolean empty(JSONObject o, String key) {
        String v = o.getString(key);
        return v == null || v.isEmpty();
    }
}
