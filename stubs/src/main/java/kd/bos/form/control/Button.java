// Stand-in for the host API: a button.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Button extends Control {
    private String operationKey;

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void click() {
        ((FormView) view).clickControl(key);
    }
}
