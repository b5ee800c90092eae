// Stand-in for the host API: a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private String searchKey;
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public String getSearchKey() {
        return searchKey;
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public void enter(String text) {
        searchKey = text;
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        new ArrayList<>(enterListeners).forEach(l -> l.search(e));
    }
}
