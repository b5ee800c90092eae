// Stand-in for the host API: designer metadata of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryGrid> {
    public void setShowSeq(boolean showSeq) {
        props.put("showSeq", showSeq);
    }

    @Override
    protected String itemsName() {
        return "columns";
    }

    @Override
    protected Control newControl() {
        return new EntryGrid();
    }
}
