// Stand-in for the host API: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);
}
