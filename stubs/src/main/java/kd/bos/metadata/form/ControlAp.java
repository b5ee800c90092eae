// Stand-in for the host API: designer metadata of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>(props);
        m.put("type", getClass().getSimpleName());
        return m;
    }

    public Control buildRuntimeControl() {
        Control c = newControl();
        c.setKey(getKey());
        return c;
    }

    protected Control newControl() {
        return new Control();
    }
}
