// Stand-in for the host API: the type of a basedata entity (with number and name fields).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return getProperty("number") != null ? "number" : null;
    }

    public String getNameProperty() {
        return getProperty("name") != null ? "name" : null;
    }
}
