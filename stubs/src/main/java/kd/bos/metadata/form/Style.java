// Stand-in for the host API: style of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;

public class Style extends LinkedHashMap<String, Object> {
    public void setMargin(Margin margin) {
        put("m", margin);
    }
}
