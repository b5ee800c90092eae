// Stand-in for the host API: event of a fuzzy search in a basedata field.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source) {
        super(source);
    }

    public List<Object> getQueryData() {
        return queryData;
    }

    public void setQueryData(List<Object> queryData) {
        this.queryData = queryData;
    }
}
