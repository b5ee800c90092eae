// Stand-in for the host API: a basedata (lookup) field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BasedataFuzzySearchListener> fuzzyListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private QFilter searchFilter;

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzyListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public List<BasedataFuzzySearchListener> getFuzzyListeners() {
        return fuzzyListeners;
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    public QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }
}
