package kd.epm.epbs.common.log;

import kd.bos.logging.Log;

/**
 * 业务日志
 */
public class WatchLogger {
    private final Log log;

    WatchLogger(Log log) {
        this.log = log;
    }

    public void error(String msg) {
        log.error(msg);
    }
}
