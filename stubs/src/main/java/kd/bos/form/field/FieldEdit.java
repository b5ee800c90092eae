// Stand-in for the host API: a control editing one field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(key);
    }
}
