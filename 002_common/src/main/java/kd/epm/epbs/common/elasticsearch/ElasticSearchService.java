package kd.epm.epbs.common.elasticsearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * The audit store (Elasticsearch) over HTTP. Its address is the system property epbs.es.url, else
 * the setting es.url of epbs/epbs.properties.
 */
public class ElasticSearchService {
    private static final ElasticSearchService INSTANCE = new ElasticSearchService();
    private static final int TIMEOUT = 3000;
    private static final IAppConfigProp ES_URL = new IAppConfigProp() {
        public String getKey() {
            return "es.url";
        }

        public String getDefaultValue() {
            return "";
        }
    };

    private ElasticSearchService() {
    }

    public static ElasticSearchService getInstance() {
        return INSTANCE;
    }

    private static String getEsUrl() {
        return System.getProperty("epbs.es.url", ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppNum(), ES_URL));
    }

    /** Whether the store answers its alive check (GET on its address) with a 2xx status. */
    public boolean checkEsAlive() {
        try {
            return request("GET", "", null) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs a search request on an index (several separated by commas) and gives the answer. */
    public JSONObject search(String index, JSONObject query) {
        try {
            String res = request("POST", "/" + index + "/_search", query.toJSONString());
            if (res == null) {
                throw new KDBizException(ResManager.loadKDString("审计日志查询失败：{0}", "ElasticSearchService_1", "epm-epbs-common", index));
            }
            return JSON.parseObject(res);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The answer text of a 2xx status, else null. */
    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(getEsUrl() + path).openConnection();
        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
        con.setRequestMethod(method);
        try {
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            try (InputStream in = con.getInputStream()) {
                return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
        } finally {
            con.disconnect();
        }
    }

    public static String getEsConfigError() {
        return ResManager.loadKDString("审计日志存储服务（Elasticsearch）{0} 无法访问，请检查配置项 es.url。",
                "ElasticSearchService_0", "epm-epbs-common", getEsUrl());
    }
}
