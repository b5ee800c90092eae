/*
 * Holds one page of records with the total count and the page size. fail builds an empty page with
 * a total of 0 that carries the reason.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页结果：本页记录、总条数、每页条数；查询失败时带提示信息
 */
public class Page<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<T> records = new ArrayList<>();
    private final long total;
    private final int size;
    private String message;

    public Page(List<T> records, long total, int size) {
        // The records are copied into the page's own list; null leaves the page empty instead of
        // failing.
        if (records != null) {
            this.records.addAll(records);
        }
        this.total = total;
        this.size = size;
    }

    /** An empty page that carries why the query gave nothing. */
    public static <T> Page<T> fail(int size, String message) {
        // The total is 0 and only the message tells this page apart from a successful empty
        // result.
        Page<T> p = new Page<>(null, 0L, size);
        p.message = message;
        return p;
    }

    public List<T> getRecords() {
        return records;
    }

    public long getTotal() {
        return total;
    }

    public int getSize() {
        return size;
    }

    public String getMessage() {
        return message;
    }
}
