// Stand-in for the host API: designer metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    public void setEditStyle(int editStyle) {
        props.put("editStyle", editStyle);
    }

    public void setTextBtnIcon(String textBtnIcon) {
        props.put("textBtnIcon", textBtnIcon);
    }
}
