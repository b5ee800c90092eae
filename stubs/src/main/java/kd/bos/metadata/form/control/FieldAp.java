// Stand-in for the host API: designer metadata of a field control.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    private Field field;

    public void setField(Field field) {
        this.field = field;
    }

    public void setHyperlink(boolean hyperlink) {
        props.put("hyperlink", hyperlink);
    }

    public void setLabelDirection(String labelDirection) {
        props.put("labelDirection", labelDirection);
    }

    public void setShowTitle(boolean showTitle) {
        props.put("showTitle", showTitle);
    }

    public void setFieldTextAlign(String align) {
        props.put("fieldTextAlign", align);
    }

    public void setAlignSelf(String align) {
        props.put("alignSelf", align);
    }

    public void setTextAlign(String align) {
        props.put("textAlign", align);
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setFireUpdEvt(boolean fire) {
        props.put("fireUpdEvt", fire);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (field != null) {
            m.put("editor", field.createEditor());
        }
        return m;
    }

    /**
     * In this stub every field except a DateTimeField gets a TextEdit, whereas the host builds the
     * edit that the field's own type calls for, such as a basedata or combo edit.
     */
    @Override
    protected Control newControl() {
        return field instanceof DateTimeField ? new DateTimeEdit() : new TextEdit();
    }
}
