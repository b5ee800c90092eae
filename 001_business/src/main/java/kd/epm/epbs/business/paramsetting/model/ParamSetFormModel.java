package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A parameter's form as its "form" JSON describes it: the controls of the common form and the form
 * plug-in added to the edit form.
 */
public class ParamSetFormModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formPlugin;
    private List<ParamSetControl> controls = new ArrayList<>();

    public String getFormPlugin() {
        return formPlugin;
    }

    public void setFormPlugin(String formPlugin) {
        this.formPlugin = formPlugin;
    }

    public List<ParamSetControl> getControls() {
        return controls;
    }
}
