// Stand-in for the host API: designer metadata of a field.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public class Field {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public void setDefValue(Object defValue) {
        props.put("defValue", defValue);
    }

    public void setMustInput(boolean mustInput) {
        props.put("mustInput", mustInput);
    }

    public Map<String, Object> createEditor() {
        Map<String, Object> m = new LinkedHashMap<>(props);
        m.put("type", getClass().getSimpleName());
        return m;
    }
}
