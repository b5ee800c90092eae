package kd.epm.epbs.business.paramsetting.enums;

/**
 * Type of a control in a parameter's common form JSON; the index is what a control's "type" holds.
 * The choice types carry their items in the control's styles ("comboxItems").
 */
public enum PsControlTypeEnum {
    COMBO(1), MULCOMBO(2), RADIOGROUP(3);

    private final int index;

    PsControlTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
