/*
 * Enumerates the app types, each with a localized label and a lowercase app number, and converts
 * between the two. BG is reported under EB's number as its app id. Other enums here build their
 * lookups from getAppNum.
 */
package kd.epm.epbs.common.enums;

import java.util.Objects;

/**
 @description: 应用类型
 */
public enum AppTypeEnum {
    CM(new MultiLangEnumBridge("合并报表", "AppTypeEnum_0", "epm-epbs-common"), "cm"),
    BGMD(new MultiLangEnumBridge("预算体系", "AppTypeEnum_1", "epm-epbs-common"),"bgmd"),
    EB(new MultiLangEnumBridge("费用预算", "AppTypeEnum_2", "epm-epbs-common"),"eb"),
    BG(new MultiLangEnumBridge("新费用预算", "AppTypeEnum_3", "epm-epbs-common"),"bg"),
    EPBS(new MultiLangEnumBridge("企业绩效云基础服务", "AppTypeEnum_4", "epm-epbs-common"),"epbs"),
    BGM(new MultiLangEnumBridge("全面预算", "AppTypeEnum_5", "epm-epbs-common"),"bgm"),
    BGC(new MultiLangEnumBridge("预算控制", "AppTypeEnum_6", "epm-epbs-common"),"bgc"),
    FAR(new MultiLangEnumBridge("绩效分析", "AppTypeEnum_7", "epm-epbs-common"),"far"),
    FIDM(new MultiLangEnumBridge("披露管理", "AppTypeEnum_8", "epm-epbs-common"),"fidm"),
    RPT(new MultiLangEnumBridge("财务报表", "AppTypeEnum_9", "epm-epbs-common"),"rpt"),
    DI(new MultiLangEnumBridge("数据集成", "AppTypeEnum_10", "epm-epbs-common"),"di"),
    BGBD(new MultiLangEnumBridge("企业绩效云基础资料", "AppTypeEnum_11", "epm-epbs-common"), "bgbd")
    ;

    private MultiLangEnumBridge desc;

    private final String appNum;

    AppTypeEnum(MultiLangEnumBridge desc,String appNum){
        this.desc = desc;
        this.appNum = appNum;
    }

    public String getDesc(){
        return desc.loadKDString();
    }

    /**
     * The label sits on the shared constant, so replacing it changes getDesc for every caller in
     * the JVM.
     */
    public void setDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    public String getAppNum(){return appNum;}

    /**
     * Exact, case-sensitive match on the app number; a null or unknown number returns EPBS, e.g.
     * "CM" gives EPBS while "cm" gives CM.
     */
    public static AppTypeEnum getEnumByAppnum(String appnum){
        AppTypeEnum result = EPBS;
        for (AppTypeEnum v : AppTypeEnum.values()) {
            if(Objects.equals(appnum,v.appNum)){
                result = v;
            }
        }
        return result;
    }

    /**
     * BG shares EB's id, so BG.getAppId() returns "eb"; every other type returns its own app
     * number.
     */
    public String getAppId(){
        if (this == BG){
            return EB.getAppNum();
        }
        return getAppNum();
    }

}
