// Stand-in for the host API: tip shown at a field.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Error, Warning, Info }

    public enum FieldTipsTypes { notNull, others }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String tip;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
