// Stand-in for the host API: a grid showing the rows of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Container {
    private int[] selectRows = new int[0];
    final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    /**
     * The focus row is ignored in this stub, so only the selection is kept, whereas the host grid
     * also moves focus to that row.
     */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<EntryGridBindDataListener> getBindListeners() {
        return bindListeners;
    }
}
