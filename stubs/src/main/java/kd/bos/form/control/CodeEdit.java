// Stand-in for the host API: a code editor.
package kd.bos.form.control;

public class CodeEdit extends Label {
    public String getText() {
        return show();
    }
}
