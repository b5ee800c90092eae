/*
 * Plain holder of the three values that OlapTraceLog's three-argument constructor builds. The type
 * and target are held as interfaces, so each calling app supplies its own codes, and their getCode
 * values are what the trace log stores as optype and optarget.
 */
package kd.epm.epbs.business.log.trace;

import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

/**
 * Operation type, target and target record number of one traced operation.
 */
public class OlapOpInfo {
    private IOlapOpType opType;
    private IOlapOpTarget opTarget;
    private String opTargetNum;

    public OlapOpInfo(IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        this.opType = opType;
        this.opTarget = opTarget;
        this.opTargetNum = opTargetNum;
    }

    public IOlapOpType getOpType() {
        return opType;
    }

    public void setOpType(IOlapOpType opType) {
        this.opType = opType;
    }

    public IOlapOpTarget getOpTarget() {
        return opTarget;
    }

    public void setOpTarget(IOlapOpTarget opTarget) {
        this.opTarget = opTarget;
    }

    public String getOpTargetNum() {
        return opTargetNum;
    }

    public void setOpTargetNum(String opTargetNum) {
        this.opTargetNum = opTargetNum;
    }
}
