package kd.epm.epbs.business.permission.util;

/**
 * Where and as whom DmpServiceHelper reports: the DMP service URL, the app credentials, the
 * account, tenant and user to log in with, and the person the bugs are assigned to (pic).
 */
public class DmpLoginModel {
    private final String postUrl;
    private final String appId;
    private final String appSecret;
    private final String accountId;
    private final String tenantId;
    private final String userId;
    private final String pic;

    public DmpLoginModel(String postUrl, String appId, String appSecret, String accountId, String tenantId,
                         String userId, String pic) {
        this.postUrl = postUrl;
        this.appId = appId;
        this.appSecret = appSecret;
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.userId = userId;
        this.pic = pic;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPic() {
        return pic;
    }
}
