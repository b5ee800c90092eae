// Stand-in for the host API: designer metadata of a container.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp<T extends Container> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put(itemsName(), items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return m;
    }

    protected String itemsName() {
        return "items";
    }

    @Override
    public Control buildRuntimeControl() {
        Container c = (Container) super.buildRuntimeControl();
        items.forEach(i -> c.getItems().add(i.buildRuntimeControl()));
        return c;
    }

    @Override
    protected Control newControl() {
        return new Container();
    }
}
