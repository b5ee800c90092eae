/*
 * Sends a record to a remote service in three steps. getAppToken trades the app credentials for an
 * app token, apiLogin trades that token and the user id for an access token, and sendBugData posts
 * one insert request authorised by the access token. sendBugData logs in only on its first call
 * and fills the shared queryParaMap with default fields at that time. Later calls reuse both the
 * access token and the same map, so anything a consumer writes into the map stays for the next
 * send. Every failure is logged and rethrown as KDBizException.
 */
package kd.epm.epbs.business.permission.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class DmpServiceHelper {
    protected static final Log log = LogFactory.getLog(DmpServiceHelper.class);
    /**
     * Supplies the base URL, the credentials, the user id and the pic value used by every request
     * below.
     */
    private DmpLoginModel dmpLogin;

    /**
     * Becomes true once sendBugData has obtained an access token, which stops it from logging in
     * again on later calls.
     */
    private boolean isLogin=false;
    //会话token，由apiLogin使用appToken获取
    private String accessToken=null;
    //获取数据的查询参数
    private Map<String,String> queryParaMap = new HashMap<>(16);


    public  DmpServiceHelper(DmpLoginModel dmpLogin){
        this.dmpLogin = dmpLogin;
    }

    /**
     * 获取token
     * @return java.lang.String
     */
    public String getAppToken() {
        // Posts the app id, secret, account and tenant as JSON to /api/getAppToken.do and reads
        // app_token from the data part of the reply.
        try {
            Map<String, String> bodyMap = new HashMap<>(8);
            bodyMap.put("appId", dmpLogin.getAppId());
            bodyMap.put("appSecret", dmpLogin.getAppSecret());
            bodyMap.put("accountId", dmpLogin.getAccountId());
            bodyMap.put("tenantid", dmpLogin.getTenantId());
            String bodyStr = JSONObject.toJSONString(bodyMap);
            String appTokenURL = dmpLogin.getPostUrl() + "/api/getAppToken.do";
            String resultObj = doPostByHttpClient(appTokenURL, bodyStr);

            // The parsed data part may come back as a Map or as a JSONObject, and both branches
            // read the same key.
            Map res = SerializationUtils.fromJsonString(resultObj, Map.class);
            Object data = res.get("data");
            String appToken = null;
            // The state field is checked only when data is present; a reply without data returns
            // null instead of throwing.
            if (null != data) {
                if ("success".equalsIgnoreCase(res.get("state").toString())) {
                    if (data instanceof Map) {
                        appToken = ((Map) data).get("app_token").toString();
                    } else if (data instanceof JSONObject) {
                        appToken = ((JSONObject) data).getString("app_token");
                    }
                } else {
                    throw new KDException("url " + appTokenURL + " login fail " + resultObj);
                }
            }
            return appToken;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Sends the body as UTF-8 JSON and returns the raw response text.
     */
    private String doPostByHttpClient(String url, String data) throws IOException {
        Map<String,String> header = new HashMap<>(1);
        header.put("Content-Type", "application/json; charset=UTF-8");
        return HttpClientUtils.postjson(url,header,data);
    }

    /**
     * api登陆
     * @return java.lang.String
     */
    public String apiLogin(String appToken) {
        // Logs in as the configured user with the fixed user type Mobile and the given app token,
        // then reads access_token from the reply.
        try {
            Map<String, String> accessMap = new HashMap<>(8);
            accessMap.put("user", dmpLogin.getUserId());
            accessMap.put("usertype", "Mobile");
            accessMap.put("accountId", dmpLogin.getAccountId());
            accessMap.put("tenantid", dmpLogin.getTenantId());
            accessMap.put("apptoken", appToken);
            String accessString = JSONObject.toJSONString(accessMap);

            String accessTokenURL = dmpLogin.getPostUrl() + "/api/login.do";
            String resultObj = doPostByHttpClient(accessTokenURL, accessString);
            Map res = SerializationUtils.fromJsonString(resultObj, Map.class);
            String accessToken = null;

            // Unlike getAppToken, state is checked even when data is missing; a missing state
            // field raises an exception that the catch below converts.
            if ("success".equalsIgnoreCase(res.get("state").toString())) {
                Object data = res.get("data");
                if (data instanceof Map) {
                    accessToken = ((Map) data).get("access_token").toString();
                } else if (data instanceof JSONObject) {
                    accessToken = ((JSONObject) data).getString("access_token");
                }

            } else {
                throw new KDException(resultObj);
            }
            return accessToken;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Lets the consumer fill or override fields in the shared parameter map, then posts that map
     * as a single insert record.
     */
    public void sendBugData(Consumer<Map<String,String>> consumer){
        if(!isLogin){
            // isLogin is set only after both token calls succeed, so a failed login is tried again
            // on the next call.
            accessToken=this.apiLogin(this.getAppToken());
            isLogin=true;
            queryParaMap.put("product",ResManager.loadKDString("财务云数据检查服务","DmpServiceHelper_1",
                    "epm-epbs-business",new Object[0]));
            queryParaMap.put("bugtitle", ResManager.loadKDString("用例路径：苍穹&星瀚/财务云","FIDataDmpScheduleTask_2",
                    "bos-ext-fi",new Object[0]));
            queryParaMap.put("route", "667288590585171968");

            // Takes the tenant code from the current request context, so this line needs a request
            // context to exist.
            String dataenv = String.format(ResManager.loadKDString("客户名称：%s","DmpServiceHelper_2",
                    "epm-epbs-business",new Object[0]), RequestContext.get().getTenantCode());
            queryParaMap.put("dataenv",dataenv );
            String name = String.format(ResManager.loadKDString(
                    "二开元数据隔离维度扫描数据：%1$s %2$s","DmpServiceHelper_3",
                    "epm-epbs-business",new Object[0]),RequestContext.getOrCreate().getTenantId(),
                    RequestContext.get().getAccountId());
            queryParaMap.put("name",name );
            queryParaMap.put("bugdes","" );
            queryParaMap.put("pic",dmpLogin.getPic() );
            queryParaMap.put("uid",dmpLogin.getPic() );
        }
        try {
            // The consumer runs after the defaults are set, so it can override any of them, and
            // its changes remain in the shared map afterwards.
            consumer.accept(queryParaMap);
            //添加bug
            String bodyStr = JSONObject.toJSONString(queryParaMap);
            // Wraps the single record in a data array with action insert, for example
            // {"data":[{...}],"action":"insert"}.
            String importData = "{\"data\":[\r\n"+bodyStr+"],\r\n\"action\":\"insert\"}";
            System.out.println(importData);
            String baseUrl = dmpLogin.getPostUrl() + "/kapi/app/dmp/DmpBugApi";
            String url = baseUrl + "?access_token="+accessToken;
            String msg = doPostByHttpClient(url,importData);
            // A blank response counts as success; otherwise the success field must be the string
            // "true".
            if(StringUtils.isNotBlank(msg)){
                Map map = SerializationUtils.fromJsonString(msg, Map.class);
                String isSuccess = (String)map.get("success");
                if(!"true".equals(isSuccess)){
                    // 不把含access_token的地址写入异常信息和日志
                    throw new KDException("fail to send dmp bug:"+baseUrl);
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns the live shared map, so changes made by the caller affect later sends.
     */
    public Map<String,String> getParams(){
        return queryParaMap;
    }

}
