// Stand-in for the host API: a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void setDraggable(boolean draggable) {
    }
}
