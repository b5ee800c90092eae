// Stand-in for the host API: the host's own services by interface. ILogService keeps operation
// logs in table t_log_operation (entity bos_log_operation).
package kd.bos.service;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final ILogService LOG_SERVICE = ServiceFactory::addLog;

    /**
     * This stub serves only ILogService and throws for any other type, whereas the host platform's
     * factory serves many service interfaces.
     */
    public static Object getService(Class<?> type) {
        if (type == ILogService.class) {
            return LOG_SERVICE;
        }
        throw new KDException("no host service " + type.getName());
    }

    private static void addLog(AppLogInfo i) {
        DB.execute(DBRoute.base, "insert into t_log_operation (fid, fuserid, forgid, foptime, fclienttype, fclientip, fclientname,"
                + " fbizappid, fbizobjid, fopname, fopdescription) values (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                IDS.incrementAndGet(), i.getUserID(), i.getOrgID(), i.getOpTime() == null ? null : new Timestamp(i.getOpTime().getTime()),
                i.getClientType(), i.getClientIP(), i.getClientName(), i.getBizAppID(), i.getBizObjID(), i.getOpName(), i.getOpDescription()});
    }
}
