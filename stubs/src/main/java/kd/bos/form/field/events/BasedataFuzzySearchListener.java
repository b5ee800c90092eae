// Stand-in for the host API: listener of fuzzy searches.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent e);
}
