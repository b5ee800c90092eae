package kd.epm.epbs.business.paramsetting.enums;

/**
 * How a parameter's value is edited; the index is what epbs_preset_param.formtype stores. 0 (the
 * default): the single-value form of its data type; COMMON: a form built from the JSON controls in
 * "form"; CUSTOM: the form whose id is in "form".
 */
public enum PsFormTypeEnum {
    COMMON(1), CUSTOM(2);

    private final int index;

    PsFormTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
