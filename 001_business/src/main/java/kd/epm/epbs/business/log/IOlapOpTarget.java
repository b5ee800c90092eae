package kd.epm.epbs.business.log;

/**
 * An operation target of the calling app; its code is stored in the trace log's optarget.
 */
public interface IOlapOpTarget {
    String getCode();
}
