/*
 * Lists operation kinds, from add, update and delete through enable, disable, export, show log,
 * return to edit and exit, each with a label localized on each getName call.
 */
package kd.epm.epbs.common.enums;

public enum OperationTypeEnum {
    ADD(new MultiLangEnumBridge("新增", "OperationTypeEnum_0", "epm-epbs-common")),
    UPDATE(new MultiLangEnumBridge("更新", "OperationTypeEnum_1", "epm-epbs-common")),
    DELETE(new MultiLangEnumBridge("删除", "OperationTypeEnum_2", "epm-epbs-common")),
    ENABLE(new MultiLangEnumBridge("启用", "OperationTypeEnum_3", "epm-epbs-common")),
    DISABLE(new MultiLangEnumBridge("禁用", "OperationTypeEnum_4", "epm-epbs-common")),
    EXPORT(new MultiLangEnumBridge("导出", "OperationTypeEnum_5", "epm-epbs-common")),
    SHOWLOG(new MultiLangEnumBridge("显示日志", "OperationTypeEnum_6", "epm-epbs-common")),
    BACK_EDIT(new MultiLangEnumBridge("返回编辑", "OperationTypeEnum_7", "epm-epbs-common")),
    EXIT(new MultiLangEnumBridge("直接退出", "OperationTypeEnum_8", "epm-epbs-common"));

    private MultiLangEnumBridge name;

    OperationTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The label lives on the shared constant, so replacing it changes getName for all callers.
     */
    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

}
