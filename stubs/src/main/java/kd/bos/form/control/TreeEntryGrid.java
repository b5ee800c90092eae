// Stand-in for the host API: a grid showing an entry as a tree.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void expand(int... rows) {
    }
}
