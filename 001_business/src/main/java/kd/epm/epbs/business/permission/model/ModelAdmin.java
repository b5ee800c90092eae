/*
 * Pairs a model id and an admin user id with either an application number or an admin group id.
 * Each constructor fills only one of the two, so the other stays at its default (0 for the group
 * id, null for the app number) until its setter is called.
 */
package kd.epm.epbs.business.permission.model;

public class ModelAdmin {
    private long modelId;
    private long adminUserId;
    private long adminGoupId;
    private String appnum;

    public ModelAdmin(long modelId, long adminUserId, String appnum) {
        this.modelId = modelId;
        this.adminUserId = adminUserId;
        this.appnum = appnum;
    }

    /**
     * Leaves appnum null; use this form when the admin is identified by group rather than by
     * application.
     */
    public ModelAdmin(long modelId, long adminUserId, long adminGoupId) {
        this.modelId = modelId;
        this.adminUserId = adminUserId;
        this.adminGoupId = adminGoupId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getAdminUserId() {
        return adminUserId;
    }

    public void setAdminUserId(long adminUserId) {
        this.adminUserId = adminUserId;
    }

    public long getAdminGoupId() {
        return adminGoupId;
    }

    public void setAdminGoupId(long adminGoupId) {
        this.adminGoupId = adminGoupId;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }
}
