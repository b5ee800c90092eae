// Stand-in for the host API: tip shown at a field.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Error }

    public enum FieldTipsTypes { notNull }

    private final String fieldKey;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
