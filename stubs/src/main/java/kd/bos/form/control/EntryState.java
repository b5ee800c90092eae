// Stand-in for the host API: paging state of a grid.
package kd.bos.form.control;

public class EntryState {
    private int currentPageIndex = 1;
    private int pageSize = 20;

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }
}
