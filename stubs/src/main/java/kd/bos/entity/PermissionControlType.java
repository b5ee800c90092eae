// Stand-in for the host API: the permission control of an entity (dimension and publishing apps).
package kd.bos.entity;

import java.util.List;

public class PermissionControlType implements java.io.Serializable {
    private final String dimension;
    private final List<String> publishApps;

    public PermissionControlType(String dimension, List<String> publishApps) {
        this.dimension = dimension;
        this.publishApps = publishApps;
    }

    public List<String> getPublishApps() {
        return publishApps;
    }

    @Override
    public String toString() {
        return dimension;
    }
}
