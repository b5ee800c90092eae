// Stand-in for the host API: a label.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String show() {
        return text;
    }
}
