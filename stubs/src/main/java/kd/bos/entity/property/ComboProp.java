// Stand-in for the host API: a combo field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    @Override
    public String getDbType() {
        return "varchar";
    }

    @Override
    public Object convert(Object v) {
        return v == null ? null : v.toString();
    }

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ComboProp p = (ComboProp) super.clone();
        p.comboItems = new ArrayList<>(comboItems);
        return p;
    }
}
