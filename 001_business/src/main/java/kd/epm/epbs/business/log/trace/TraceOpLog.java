/*
 * Mutable bean mirroring one row of epbs_traceoplog, with one field and accessor pair per column.
 * TransactionTraceInfo carries one as the op log matched to a transaction.
 */
package kd.epm.epbs.business.log.trace;

/**
 * One row of epbs_traceoplog: who did which operation, linked to OLAP transactions by uniqueid.
 */
public class TraceOpLog {
    /**
     * Display name of the operator, kept next to userid so that no user lookup is needed when
     * showing the row.
     */
    private String username;
    private String opname;
    private String opdesc;
    private java.util.Date opdate;
    /**
     * Held as text here, while TransactionTraceInfo keeps its trace id as a Long.
     */
    private String traceid;
    private String detail;
    /**
     * The link key to the OLAP transactions, taken from the uniqueId that OlapTraceLog caches for
     * the request.
     */
    private Long uniqueid;
    private Long userid;
    /**
     * Code from the operation's IOlapOpType, as held in OlapOpInfo.
     */
    private String optype;
    /**
     * Code from the operation's IOlapOpTarget. optargetnum below is the target record number from
     * OlapOpInfo.
     */
    private String optarget;
    private String optargetnum;
    /**
     * Extra info as cached in OlapTraceLog's extInfo.
     */
    private String extinfo;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    public String getOpdesc() {
        return opdesc;
    }

    public void setOpdesc(String opdesc) {
        this.opdesc = opdesc;
    }

    public java.util.Date getOpdate() {
        return opdate;
    }

    public void setOpdate(java.util.Date opdate) {
        this.opdate = opdate;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Long getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(Long uniqueid) {
        this.uniqueid = uniqueid;
    }

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getOptype() {
        return optype;
    }

    public void setOptype(String optype) {
        this.optype = optype;
    }

    public String getOptarget() {
        return optarget;
    }

    public void setOptarget(String optarget) {
        this.optarget = optarget;
    }

    public String getOptargetnum() {
        return optargetnum;
    }

    public void setOptargetnum(String optargetnum) {
        this.optargetnum = optargetnum;
    }

    public String getExtinfo() {
        return extinfo;
    }

    public void setExtinfo(String extinfo) {
        this.extinfo = extinfo;
    }
}
