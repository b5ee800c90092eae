// Stand-in for the host API: designer metadata of a fieldset panel.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp<Container> {
}
