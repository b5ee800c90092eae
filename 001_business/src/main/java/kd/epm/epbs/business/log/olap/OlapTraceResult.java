/*
 * Starts as a success with an empty list and an empty next token. setError is the only way to mark
 * a failure and sets the message with it. setNextToken stores null as "" so that callers can test
 * for an empty token.
 */
package kd.epm.epbs.business.log.olap;

import java.util.ArrayList;
import java.util.List;

/**
 * 多维日志轨迹查询结果：本页事务、下一页标记；失败时带错误信息
 */
public class OlapTraceResult {
    private boolean success = true;
    private String message;
    private final List<TransactionTraceInfo> infoList = new ArrayList<>();
    private String nextToken = "";

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public void setError(String message) {
        this.success = false;
        this.message = message;
    }

    public List<TransactionTraceInfo> getInfoList() {
        return infoList;
    }

    /** Empty when there is no further page. */
    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken == null ? "" : nextToken;
    }
}
