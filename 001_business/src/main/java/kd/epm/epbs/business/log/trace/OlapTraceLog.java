package kd.epm.epbs.business.log.trace;

import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

/**
 * What one request caches for its trace log: the unique id linking it to the OLAP transactions,
 * extra info, the call path, and the operation info.
 */
public class OlapTraceLog {
    private Long uniqueId;
    private String extInfo;
    private String threadTrace;
    private OlapOpInfo olapOpInfo;

    public OlapTraceLog() {
    }

    public OlapTraceLog(IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        this.olapOpInfo = new OlapOpInfo(opType, opTarget, opTargetNum);
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public String getThreadTrace() {
        return threadTrace;
    }

    public void setThreadTrace(String threadTrace) {
        this.threadTrace = threadTrace;
    }

    public OlapOpInfo getOlapOpInfo() {
        return olapOpInfo;
    }

    public void setOlapOpInfo(OlapOpInfo olapOpInfo) {
        this.olapOpInfo = olapOpInfo;
    }
}
