/*
 * Lists the feature categories of API tests. Each category holds a multilingual label bridge made
 * of a default Chinese text, a resource key and the project resource name.
 */
package kd.epm.epbs.common.apitest.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * @description 功能特性
 */
public enum  ApiTestFeatureEnum {

    PARAM_SETTING(new MultiLangEnumBridge("参数设置", "ApiTestFeatureEnum_1", "epm-epbs-common")),
    LOG(new MultiLangEnumBridge("日志管理", "ApiTestFeatureEnum_2", "epm-epbs-common")),
    DATA_SOURCE(new MultiLangEnumBridge("多维数据源管理", "ApiTestFeatureEnum_3", "epm-epbs-common")),
    /**
     * Resource keys do not follow declaration order: this entry uses _5 while OTHER keeps _4.
     */
    MODEL_SYNC(new MultiLangEnumBridge("体系同步","ApiTestFeatureEnum_5", "epm-epbs-common")),
    OTHER(new MultiLangEnumBridge("其他", "ApiTestFeatureEnum_4", "epm-epbs-common"));

    private MultiLangEnumBridge bridge;

    ApiTestFeatureEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
}
