// Stand-in for the host API: the field names of a data set.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = names;
    }

    public int getFieldCount() {
        return names.size();
    }

    public String getFieldName(int index) {
        return names.get(index);
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    /** Index of a field by name (case-insensitive), -1 if absent. */
    public int indexOf(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
