// Stand-in for the host API: an installed app (internal id, number, cloud number).
package kd.bos.entity;

public class AppInfo {
    private String id;
    private String appId;
    private String cloudNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCloudNum() {
        return cloudNum;
    }

    public void setCloudNum(String cloudNum) {
        this.cloudNum = cloudNum;
    }
}
