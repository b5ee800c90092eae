package kd.epm.epbs.business.log;

/**
 * An operation type of the calling app; its code is stored in the trace log's optype.
 */
public interface IOlapOpType {
    String getCode();
}
