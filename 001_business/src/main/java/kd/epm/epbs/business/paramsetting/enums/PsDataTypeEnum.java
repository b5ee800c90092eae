package kd.epm.epbs.business.paramsetting.enums;

/**
 * Data type of a preset parameter; the index is what epbs_preset_param.type stores.
 */
public enum PsDataTypeEnum {
    BOOL(0), TEXT(1), DATE(2), INT(3), JSON(4), DECIMAL(5);

    private final int index;

    PsDataTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Every type but JSON holds one value, edited in a single "params" field.
     */
    public boolean isSingleParam() {
        return this != JSON;
    }

    /**
     * Null for an unknown index.
     */
    public static PsDataTypeEnum getByIndex(int index) {
        for (PsDataTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
