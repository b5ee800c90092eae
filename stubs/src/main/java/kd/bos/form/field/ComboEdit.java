// Stand-in for the host API: a combo field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    /** The value and, when a plug-in gave them, the items (value caption) the user picks from. */
    @Override
    public String show() {
        Object v = getProperty() == null ? null : getModel().getValue(key);
        return comboItems.isEmpty() ? null : (v == null ? "" : v) + comboItems.stream().map(i -> i.getValue() + " "
                + (i.getCaption() == null ? "" : i.getCaption().getLocaleValue())).collect(Collectors.joining(", ", " [", "]"));
    }
}
