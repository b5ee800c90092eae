/*
 * Reads and writes rows of the epbs_traceoplog log entity through LogORM. fillTracemsg attaches
 * stored operation details to transaction trace entries by matching their trace ids to the stored
 * unique id, optionally narrowing the list by user and operation type, and retries unmatched
 * entries with a shortened id. saveTraceOpLog is the writer used when the per-thread trace cache
 * closes. queryTraceOpLogByTraceid looks rows up from a hexadecimal trace id with the same
 * shortened-id fallback.
 */
package kd.epm.epbs.business.log.trace;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;

import org.apache.commons.collections4.CollectionUtils;

public class TraceOpLogHelper {

    private static final Log log= LogFactory.getLog(TraceOpLogHelper.class);

    public static void fillTracemsg(List<TransactionTraceInfo> tis,List<Long> userIds,String transactiontype){
        Set<Long> uniqueIds = tis.stream().map(e -> e.getTraceId()).collect(Collectors.toSet());
        boolean isFilter = false;
        // Filtering applies when either a user list or an operation type string is given.
        if(CollectionUtils.isNotEmpty(userIds)||StringUtils.isNotEmpty(transactiontype)){
            isFilter = true;
        }
        Map<Long, DynamicObject> dyns = queryTraceOpLog(uniqueIds,userIds,transactiontype);
        // When filtering finds nothing, the caller's list is emptied in place.
        if(isFilter && dyns.isEmpty()){
            tis.clear();
            return;
        }
        if (isFilter){
            // After this removal every remaining entry has a row, so the fallback lookup below
            // only ever receives entries in the unfiltered case.
            tis.removeIf(e ->!dyns.containsKey(e.getTraceId()));//符合条件的数据
        }
        List<TransactionTraceInfo> historyList = Lists.newArrayListWithCapacity(16);
        for(TransactionTraceInfo tti : tis){
            DynamicObject trace = dyns.get(tti.getTraceId());
            // Unmatched entries get an empty log now and are retried below with the shortened id;
            // if that also misses, the empty log stays.
            if(null == trace){
                tti.setOpLog(new TraceOpLog());
                historyList.add(tti);
                continue;
            }
            tti.setOpLog(buildTraceOpLog(trace));
        }
        uniqueIds = historyList.stream().map(e -> toCmUniqueid(e.getTraceId())).collect(Collectors.toSet());
        Map<Long, DynamicObject> historyDyns = queryTraceOpLog(uniqueIds,userIds,transactiontype);

        for(TransactionTraceInfo tti : historyList){
            DynamicObject trace = historyDyns.get(toCmUniqueid(tti.getTraceId()));
            if(null == trace){
                tti.setOpLog(new TraceOpLog());
                continue;
            }
            tti.setOpLog(buildTraceOpLog(trace));
        }
    }

    /**
     * Drops the last eight decimal digits when there are more than eight, e.g. 123456789012
     * becomes 1234; shorter ids are returned unchanged and null becomes 0.
     */
    private static Long toCmUniqueid(Long traceId){
        if(null == traceId)
            return 0l;
        String idStr = String.valueOf(traceId);
        if(idStr.length()> 8)
            idStr = idStr.substring(0, idStr.length()-8);
        return Long.parseLong(idStr);
    }

    /**
     * Only user name, type, target and target number are copied; the other fields stay unset.
     */
    public static TraceOpLog buildTraceOpLog(DynamicObject trace){
        TraceOpLog log = new TraceOpLog();
        log.setUsername(trace.getString("username"));
        log.setOptype(trace.getString("optype"));
        log.setOptarget(trace.getString("optarget"));
        log.setOptargetnum(trace.getString("optargetnum"));
        return log;
    }

    public static Map<Long, DynamicObject> queryTraceOpLog(Collection<Long> uniqueIds,Collection<Long> userIds,String opType){
        QFilter qFilter = new QFilter("uniqueid","in", uniqueIds);
        if(CollectionUtils.isNotEmpty(userIds)){
            qFilter.and("userid","in", userIds);
        }
        if(StringUtils.isNotEmpty(opType)){
            // A comma-separated type string becomes a list with empty pieces removed, so "A,,B"
            // filters on A and B.
            qFilter.and("optype","in", Arrays.stream(opType.split(",")).filter(e-> StringUtils.isNotEmpty(e)).collect(Collectors.toList()));
        }
        LogORM logORM = LogORM.create();
        // The result is capped at as many rows as ids requested and keyed by uniqueid; two rows
        // with the same uniqueid make Collectors.toMap throw IllegalStateException.
        return logORM.query("epbs_traceoplog",
                        "traceid,uniqueid,username,optype,optarget,optargetnum",new QFilter[]{qFilter},uniqueIds.size(),0)
                .stream()
                .collect(Collectors.toMap(e -> e.getLong("uniqueid"), e -> e));
    }

    public static DynamicObjectCollection queryTraceOpLogByTraceid(String traceid){
        // The hexadecimal trace id is converted to the numeric unique id; up to 100 rows are read,
        // and the shortened id is tried only when none match.
        long uniqueid = TraceIdUtil.hexToId(traceid);
        QFilter qFilter = new QFilter("uniqueid","=", uniqueid);
        DynamicObjectCollection doc = LogORM.create().query("epbs_traceoplog",
                "opname,opdesc,detail,opdate,traceid,extinfo", qFilter.toArray(),100,0);
        if(CollectionUtils.isEmpty(doc)){
            qFilter = new QFilter("uniqueid","=", toCmUniqueid(uniqueid));
            doc = LogORM.create().query("epbs_traceoplog",
                    "opname,opdesc,detail,opdate,traceid,extinfo", qFilter.toArray(),100,0);
        }
        return doc;
    }

    public static void saveTraceOpLog(TraceOpLog logMsg) {
        // Each TraceOpLog field is written to the property of the same name, and the single row is
        // inserted through LogORM.
        MainEntityType maintype = EntityMetadataCache.getDataEntityType("epbs_traceoplog");
        DynamicObject dynamicObject = new DynamicObject(maintype);

        dynamicObject.set("username",logMsg.getUsername());
        dynamicObject.set("opname",logMsg.getOpname());
        dynamicObject.set("opdesc",logMsg.getOpdesc());
        dynamicObject.set("opdate",logMsg.getOpdate());
        dynamicObject.set("traceid",logMsg.getTraceid());
        dynamicObject.set("detail",logMsg.getDetail());
        dynamicObject.set("uniqueid",logMsg.getUniqueid());
        dynamicObject.set("userid",logMsg.getUserid());
        dynamicObject.set("optype",logMsg.getOptype());
        dynamicObject.set("optarget",logMsg.getOptarget());
        dynamicObject.set("optargetnum",logMsg.getOptargetnum());
        dynamicObject.set("extinfo",logMsg.getExtinfo());
        List<DynamicObject> objects = new ArrayList<>();
        objects.add(dynamicObject);
        LogORM logORM = LogORM.create();
        logORM.insert(objects);
    }
}
