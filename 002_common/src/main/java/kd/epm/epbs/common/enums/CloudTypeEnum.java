/*
 * Names the clouds an app can belong to, each with a label that getDesc resolves for the current
 * locale on every call.
 */
package kd.epm.epbs.common.enums;

/**
 * 云枚举
 */
public enum CloudTypeEnum {
    /**
     * 企业绩效云
     */
    EPM(new MultiLangEnumBridge("企业绩效云", "CloudTypeEnum_0", "epm-epbs-common")),
    /**
     * 财务云
     */
    FI(new MultiLangEnumBridge("财务云", "CloudTypeEnum_1", "epm-epbs-common"));

    private MultiLangEnumBridge name;

    CloudTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getDesc() {
        return name.loadKDString();
    }
}
