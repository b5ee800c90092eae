/*
 * Lists business services that app modules can call, each holding a localized label plus the
 * service name, method name and optional app type needed to route the call; getByName maps a
 * constant name back to its entry.
 */
package kd.epm.epbs.common.enums;

import java.util.Objects;

import kd.epm.epbs.common.mservice.EpbsBizCommonMsService;

/**
 * @desc: 应用业务模块，服务列表项
 */
public enum AppBizServiceEnum {

    QueryModelPerm(new MultiLangEnumBridge("查询体系功能权限", "AppBizServiceEnum_1", "epm-epbs-common")),
    ;

    private String serviceName;

    private String methodName;

    private AppTypeEnum appType;

    private MultiLangEnumBridge desc;

    AppBizServiceEnum(MultiLangEnumBridge desc) {
        // Entries built with only a label get no app type and route to the service name held by
        // EpbsBizCommonMsService with method bizCommonMethod.
        this(desc, null, EpbsBizCommonMsService.BizCommonMsService, "bizCommonMethod");
    }

    AppBizServiceEnum(MultiLangEnumBridge desc, AppTypeEnum appType, String serviceName, String methodName){
        this.desc = desc;
        this.appType = appType;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /**
     * Matches the exact, case-sensitive constant name; a null or unknown name yields null.
     */
    public static AppBizServiceEnum getByName(String name){
        AppBizServiceEnum result = null;
        for (AppBizServiceEnum v : AppBizServiceEnum.values()) {
            if(Objects.equals(name, v.name())){
                result = v;
            }
        }
        return result;
    }
}
