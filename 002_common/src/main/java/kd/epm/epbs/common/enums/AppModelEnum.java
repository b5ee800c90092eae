/*
 * Ties each app model to its app type and a report type code, and reads the model form and
 * admin-distribution form names from configuration keyed by the app type's number.
 */
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.annotation.AppMark;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;

/**
 * @desc: 应用模型
 */
@AppMark
public enum AppModelEnum {
    // 合并报表
    CM(AppTypeEnum.CM, "1"),
    // 财务报表
    RPT(AppTypeEnum.RPT, "2"),
    // 全面预算
    BGMD(AppTypeEnum.BGMD,"7"),
    // 费用预算
    EB(AppTypeEnum.EB,"4"),
    // 新费用预算
    BG(AppTypeEnum.BG,"6"),
    // 基础平台
    EPBS(AppTypeEnum.EPBS,null)
    ;

    private AppTypeEnum appType;

    /**
     * Report type code per model; EPBS has none and returns null.
     */
    private String reportType;

    AppModelEnum(AppTypeEnum appType, String reportType) {
        this.appType = appType;
        this.reportType = reportType;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public String getModelEntity() {
        // Looks up configuration on each call, keyed by this model's app number, e.g. "cm" for CM.
        return ConfigurationContext.INSTANCE.loadProp(appType.getAppNum(), AppConfigPropEnum.MODEL_FORM);
    }

    public String getModelPermEntity() {
        return ConfigurationContext.INSTANCE.loadProp(appType.getAppNum(), AppConfigPropEnum.MODEL_ADMIN_DISTRIBUTE_FORM);
    }

    public String getReportType() {
        return reportType;
    }

    /**
     * Compares app numbers ignoring case, so "CM" gives CM; a null or unknown number falls back to
     * EPBS.
     */
    public static AppModelEnum getByNumber(String appNumber){
        AppModelEnum appModel = EPBS;
        for (AppModelEnum e : AppModelEnum.values()) {
            if(e.getAppType().getAppNum().equalsIgnoreCase(appNumber)){
                appModel = e;
            }
        }
        return appModel;
    }

}
