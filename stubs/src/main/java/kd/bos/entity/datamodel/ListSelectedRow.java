// Stand-in for the host API: a selected row of a list.
package kd.bos.entity.datamodel;

import java.util.Map;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;
    private String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDataMap(Map<String, Object> dataMap) {
    }

    @Override
    public String toString() {
        return primaryKeyValue + (number == null ? "" : " " + number) + (name == null ? "" : " " + name);
    }
}
