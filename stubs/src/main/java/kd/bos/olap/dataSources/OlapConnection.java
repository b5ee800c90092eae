// Stand-in for the host API: a connection to the OLAP server named by the connection string's
// "Data Source" URL; Open() succeeds only when that server answers.
package kd.bos.olap.dataSources;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;

public class OlapConnection {
    private final Map<String, String> settings;
    private String userName;
    private String password;
    private boolean open;

    public OlapConnection(String connStr) {
        this.settings = OlapConnectionStringBuilder.parse(connStr);
    }

    public String getUrl() {
        return settings.get("Data Source");
    }

    public String getCatalog() {
        return settings.get("Initial Catalog");
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void Open() {
        post(new JSONObject().fluentPut("type", "open"));
        open = true;
    }

    public void Close() {
        open = false;
    }

    boolean isOpen() {
        return open;
    }

    /** Posts a request carrying the connection's settings and user; a failed answer throws. */
    JSONObject post(JSONObject req) {
        String url = settings.get("Data Source");
        if (url == null || url.isEmpty()) {
            throw new KDException("OLAP connection has no Data Source");
        }
        req.put("catalog", settings.get("Initial Catalog"));
        req.put("user", userName);
        req.put("password", password);
        req.put("settings", settings);
        JSONObject res;
        try {
            res = JSON.parseObject(HttpClientUtils.postjson(url, Collections.emptyMap(), req.toJSONString()));
        } catch (IOException | RuntimeException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("olap.connect", "OLAP server " + url + " not reachable: {0}"));
        }
        if (res == null || !res.getBooleanValue("success")) {
            throw new KDException("OLAP server " + url + " refused: " + (res == null ? "" : res.getString("message")));
        }
        return res;
    }
}
