// Stand-in for the host API: a tab control.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void selectTab(String page) {
        currentTab = page;
        TabSelectEvent e = new TabSelectEvent(this, page);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(e));
    }

    @Override
    public String show() {
        return currentTab;
    }
}
