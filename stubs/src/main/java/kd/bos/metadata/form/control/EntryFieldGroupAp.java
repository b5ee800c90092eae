// Stand-in for the host API: designer metadata of a column group.
package kd.bos.metadata.form.control;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<Container> {
}
