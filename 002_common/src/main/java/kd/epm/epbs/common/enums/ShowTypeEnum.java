/*
 * Lists ways of displaying a member (by number, name, both, or all), each with a string code "1"
 * to "4" and a localized label, and maps a code back to its type.
 */
package kd.epm.epbs.common.enums;

public enum  ShowTypeEnum {
    /**
     * The label helpers only build new objects and read no static field, so calling them from
     * constant initializers works.
     */
    NUMBER("1",getNumberStr()),
    NAME("2",getNameStr()),
    NUMNAME("3",getNumNameStr()),
    ALL("4",getAllStr());

    private String value;
    private MultiLangEnumBridge name;

    ShowTypeEnum(String value, MultiLangEnumBridge name) {
        this.name = name;
        this.value = value;
    }

    private static MultiLangEnumBridge getNumberStr(){
        return new MultiLangEnumBridge("编码", "ShowTypeEnum_0", "epm-epbs-common");
    }

    private static MultiLangEnumBridge getNameStr(){
        return new MultiLangEnumBridge("名称", "ShowTypeEnum_1", "epm-epbs-common");
    }

    private static MultiLangEnumBridge getNumNameStr(){
        return new MultiLangEnumBridge("编码名称", "ShowTypeEnum_2", "epm-epbs-common");
    }

    private static MultiLangEnumBridge getAllStr(){
        return new MultiLangEnumBridge("所有", "ShowTypeEnum_3", "epm-epbs-common");
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * An unknown or null code defaults to NUMBER, e.g. "5" gives NUMBER.
     */
    public static ShowTypeEnum getShowTypeByValue(String value){
        for (ShowTypeEnum typeEnum : ShowTypeEnum.values()) {
            if(typeEnum.value.equals(value)){
                return typeEnum;
            }
        }
        return ShowTypeEnum.NUMBER;
    }
}
