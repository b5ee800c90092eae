package kd.epm.epbs.business.log.olap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.util.DateTimeUtils;

/**
 * 多维（OLAP）服务的数据留痕查询：按成员组合查事务轨迹、按事务号查指令
 */
public class OlapOpLogHelper {
    private static final Log log = LogFactory.getLog(OlapOpLogHelper.class);

    private OlapOpLogHelper() {
    }

    /**
     * Transactions of the cube since startTime (yyyy-MM-dd HH:mm:ss) that wrote the cell of this
     * member group, newest first, pageSize per page from nextToken. The server is the data source
     * of the model (or of the model numbered like the cube). Failures come back in the result.
     */
    public static OlapTraceResult queryTransactionTraceInfo(Long modelId, String cubeNumber, Map<String, String> members,
                                                            String startTime, int pageSize, String nextToken) {
        OlapTraceResult result = new OlapTraceResult();
        JSONObject req = new JSONObject().fluentPut("type", "traceQuery").fluentPut("members", members)
                .fluentPut("startTime", startTime).fluentPut("pageSize", pageSize).fluentPut("nextToken", nextToken);
        JSONObject res;
        try {
            res = post(modelId, cubeNumber, req);
        } catch (RuntimeException e) {
            log.error("olap traceQuery failed", e);
            result.setError(e.getMessage());
            return result;
        }
        if (!res.getBooleanValue("success")) {
            result.setError(res.getString("message"));
            return result;
        }
        JSONArray infos = res.getJSONArray("infoList");
        for (int i = 0; infos != null && i < infos.size(); i++) {
            JSONObject o = infos.getJSONObject(i);
            TransactionTraceInfo info = new TransactionTraceInfo();
            info.setTraceId(o.getLong("traceId"));
            info.setTransactionId(o.getString("transactionId"));
            info.setValue(o.getString("value"));
            try {
                String time = o.getString("time");
                info.setTime(time == null ? null : new SimpleDateFormat(DateTimeUtils.DATETIME_PATTERN).parse(time));
            } catch (ParseException e) {
                log.error("bad olap time " + o.getString("time"));
            }
            result.getInfoList().add(info);
        }
        result.setNextToken(res.getString("nextToken"));
        return result;
    }

    /**
     * The command of a transaction as the server keeps it (JSON text); on failure a JSON object
     * with the message.
     */
    public static String queryTransactionCommandInfo(String cubeNumber, String transactionId) {
        JSONObject res;
        try {
            res = post(null, cubeNumber, new JSONObject().fluentPut("type", "commandQuery").fluentPut("transactionId", transactionId));
        } catch (RuntimeException e) {
            log.error("olap commandQuery failed", e);
            res = new JSONObject().fluentPut("success", false).fluentPut("message", e.getMessage());
        }
        res.remove("success");
        return res.toJSONString();
    }

    /**
     * Shows the error of a failed query as a tip; true when the query failed.
     */
    public static boolean queryTraceError(OlapTraceResult res, IFormView view) {
        if (res == null || res.isSuccess()) {
            return false;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("查询多维数据留痕失败：%s", "OlapOpLogHelper_0",
                "epm-epbs-business"), res.getMessage()));
        return true;
    }

    private static JSONObject post(Long modelId, String cubeNumber, JSONObject req) {
        String url = DataConnectCacheUtil.getDataSourceCache(cubeNumber, modelId).getAddress();
        req.put("catalog", cubeNumber);
        try {
            return JSON.parseObject(HttpClientUtils.postjson(url, Collections.emptyMap(), req.toJSONString()));
        } catch (Exception e) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("多维服务%s无法访问：%s", "OlapOpLogHelper_1",
                    "epm-epbs-business"), url, e.getMessage()), e);
        }
    }
}
