// Stand-in for the host API: event letting a plug-in change the columns of a list.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public IListColumn getListColumn(String key) {
        return listColumns.stream().filter(c -> c.getListFieldKey().equals(key)).findFirst().orElse(null);
    }
}
