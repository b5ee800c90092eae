// Stand-in for the host API: field feature flags.
package kd.bos.entity;

public enum FeatureOption {
    Exportable(1);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
