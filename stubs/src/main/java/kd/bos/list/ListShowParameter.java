// Stand-in for the host API: show parameter of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private final ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /**
     * Ignored here; in the platform it limits the list to enabled data.
     */
    public void setShowUsed(boolean showUsed) {
    }

    /**
     * Ignored; the platform limits it to approved data.
     */
    public void setShowApproved(boolean showApproved) {
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
