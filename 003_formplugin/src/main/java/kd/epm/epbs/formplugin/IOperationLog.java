/*
 * Contract for plugins that write operation logs for their own entity and app.
 */
package kd.epm.epbs.formplugin;

/**
 *
 * 记录操作日志
 **/
public interface IOperationLog {

    String getBizEntityNumber();

    String getBizAppId();

    void writeLog(String opName, String opDescription);
}
