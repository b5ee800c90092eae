// Stand-in for the host API: a field (column) of a list.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ListField {
    private final String key;
    private DynamicProperty srcFieldProp;

    public ListField(String key, DynamicProperty srcFieldProp) {
        this.key = key;
        this.srcFieldProp = srcFieldProp;
    }

    public String getKey() {
        return key;
    }

    public DynamicProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(DynamicProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
