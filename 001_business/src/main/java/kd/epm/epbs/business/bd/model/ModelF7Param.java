/*
 * Serializable parameter holder for the model F7 lookup, read by ModelListHelper.getModelList to
 * narrow the app codes, choose the permission mode and name the entity for user-assigned
 * permissions. New instances start with isLimitManager true, so only administrator grants apply
 * unless a caller turns that off.
 */
package kd.epm.epbs.business.bd.model;

import java.io.Serializable;
import java.util.List;

/**
 * 模型F7查询参数
 */
public class ModelF7Param implements Serializable {
    private static final long serialVersionUID = -6201633528243709267L;

    /**
     * Private so that instances come only from newInstance.
     */
    private ModelF7Param(){}

    /**
     * 创建模型F7查询参数
     */
    public static ModelF7Param newInstance(){
        return new ModelF7Param();
    }


    /**
     * 应用编码集合
     */
    private List<String> appnums;

    /**
     * 是否按照模型管理员权限控制，true-由模型管理员分配权限控制，false-由用户分配权限与模型管理员分配权限共同控制
     */
    private boolean isLimitManager = true;
    /**
     * 用户分配权限控制时的实体标识
     */
    private String entityNum;

    public List<String> getAppnums() {
        return appnums;
    }

    public void setAppnums(List<String> appnums) {
        this.appnums = appnums;
    }

    public boolean isLimitManager() {
        return isLimitManager;
    }

    public void setLimitManager(boolean limitManager) {
        isLimitManager = limitManager;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }
}
