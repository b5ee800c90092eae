// Stand-in for the host API: margins of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;

public class Margin extends LinkedHashMap<String, String> {
    public void setTop(String top) {
        put("t", top);
    }

    public void setRight(String right) {
        put("r", right);
    }

    public void setBottom(String bottom) {
        put("b", bottom);
    }
}
