// Stand-in for the host API: client-side state of controls.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    Map<String, Object> getControlMetaState(String key);
}
