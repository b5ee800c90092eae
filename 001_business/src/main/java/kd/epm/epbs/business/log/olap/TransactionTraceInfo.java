package kd.epm.epbs.business.log.olap;

import java.util.Date;

import kd.epm.epbs.business.log.trace.TraceOpLog;

/**
 * One OLAP transaction that touched a traced cell: its trace id, time, value and transaction id,
 * the index of the dimension-member group it was queried for, and the matching op log.
 */
public class TransactionTraceInfo {
    private Long traceId;
    private Date time;
    private String value;
    private String transactionId;
    private int groupIndex;
    private TraceOpLog opLog;

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public TraceOpLog getOpLog() {
        return opLog;
    }

    public void setOpLog(TraceOpLog opLog) {
        this.opLog = opLog;
    }
}
