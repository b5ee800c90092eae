/*
 * Static entry points that record trace information into the current thread's OlapTraceLogCache
 * under keys made of a fixed prefix plus the request trace id, which OlapTraceLogCache reads back
 * on close. Three kinds of entry are kept per trace id: UI operation logs merged into one record,
 * a single multidimensional trace log holding a unique id and the caller's stack, and operation
 * type and target info merged field by field. isTrace reads the switch that turns tracing on.
 */
package kd.epm.epbs.business.log.trace;

import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

@ApiTest(value = "多维追溯日志接口", feature = ApiTestFeatureEnum.LOG )
public class OlapTraceServiceHelper {

    public static final String TraceOlapCache = "toc";
    public static final String TraceOpCache = "topc";

    public static final String TraceId = "traceId";
    public static final String ComCommand = "00000000";

    public static final String RuleId = "ruleid";
    public static final String Uniqueid = "uniqueid";

    public static final String TraceOlapOpInfoCache = "tooic";

    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象、操作对象记录编码）",test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作") IOlapOpType opType,
                                      @ApiTestParam("操作对象") IOlapOpTarget opTarget,
                                      @ApiTestParam("操作对象记录编码") String opTargetNum){
        // The first call stores all three values as given; later calls only overwrite values that
        // are non-null (for the number, non-empty), so setTraceOpInfo(type, target) followed by
        // setTraceOpInfo("N1") leaves type, target and "N1" together.
        String key = getOlapOpInfoCacheKey(RequestContext.get());
        if(!OlapTraceLogCache.exists(key)){
            OlapTraceLogCache.put(key, new OlapTraceLog(opType,opTarget,opTargetNum));
        }else{
            OlapTraceLog traceLog = (OlapTraceLog)OlapTraceLogCache.get(key);
            if (null!=traceLog.getOlapOpInfo()){
                if (null!=opType){
                    traceLog.getOlapOpInfo().setOpType(opType);
                }
                if(null!=opTarget){
                    traceLog.getOlapOpInfo().setOpTarget(opTarget);
                }
                if(StringUtils.isNotEmpty(opTargetNum)){
                    traceLog.getOlapOpInfo().setOpTargetNum(opTargetNum);
                }
            }else{
                // An entry whose info object is null gets a fresh one built from the arguments,
                // nulls included.
                traceLog.setOlapOpInfo(new OlapOpInfo(opType,opTarget,opTargetNum));
            }

        }
    }

    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象）",test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作") IOlapOpType opType,@ApiTestParam("操作对象") IOlapOpTarget opTarget){
        setTraceOpInfo(opType, opTarget,null);
    }

    @ApiTestMethod(value = "缓存操作类型等信息（操作对象记录编码）",test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作对象记录编码") String opTargetNum){
        setTraceOpInfo(null, null,opTargetNum);
    }

    @ApiTestMethod(value = "缓存追溯日志唯一标识",test = false)
    public static void setTraceLog(@ApiTestParam("日志唯一标识") Long uniqueId,@ApiTestParam("日志业务扩展信息") String extInfo)
    {
        OlapTraceLog traceLog = new OlapTraceLog();
        traceLog.setUniqueId(uniqueId);
        traceLog.setExtInfo(extInfo);
        // The stack is captured here, inside the caller of setTraceLog, so the trace shows where
        // the log was requested.
        traceLog.setThreadTrace(getThreadTrace());
        cacheOlapTraceLog(traceLog);
    }

    @ApiTestMethod(value = "缓存界面操作日志集合",test = false)
    public static void setTraceLog(@ApiTestParam("操作日志集合") List<AppLogInfo>  applogInfos)
    {
        // Null or empty lists are ignored; each element goes through the single-log overload, so
        // all of them merge into one record.
        if (CollectionUtils.isEmpty(applogInfos)){
            return;
        }
        applogInfos.forEach(e -> setTraceLog(e));
    }

    @ApiTestMethod(value = "缓存界面操作日志",test = false)
    public static void setTraceLog(@ApiTestParam("操作日志") AppLogInfo  applogInfo)
    {
        if (null == applogInfo){
            return;
        }
        String key = getOpCacheKey(RequestContext.get());
        TraceOpLog log = new TraceOpLog();
        // The first log supplies name, description and time; each later one only appends ";" and
        // its operation name to the description, e.g. "Save" then "Submit" gives "Save;Submit".
        if(OlapTraceLogCache.exists(key))
        {
            TraceOpLog info = (TraceOpLog)OlapTraceLogCache.get(key);
            info.setOpdesc(info.getOpdesc() + ";" + applogInfo.getOpName());
            log= info;
        }else{
            log.setOpname(applogInfo.getOpName());
            log.setOpdesc(applogInfo.getOpDescription());
            log.setOpdate(applogInfo.getOpTime());
        }
        OlapTraceLogCache.put(key, log);
    }

    private static void cacheOlapTraceLog(OlapTraceLog traceLog)
    {
        String key = getOlapCacheKey(RequestContext.get());
        // Only the first trace log per trace id is kept; later calls are ignored, including their
        // unique id and extra info.
        if(!OlapTraceLogCache.exists(key)){
            if (null == traceLog){
                traceLog = new OlapTraceLog();
            }
            // When IDUtils.isNull rejects the given id, the unique id is derived from the
            // hexadecimal trace id, the same conversion queryTraceOpLogByTraceid uses for lookups.
            if (IDUtils.isNull(traceLog.getUniqueId())){
                traceLog.setUniqueId(TraceIdUtil.hexToId(RequestContext.get().getTraceId()));
            }
            OlapTraceLogCache.put(key, traceLog);
        }
    }

    /**
     * The prefix keeps the three entry kinds apart within one thread's map while they share one
     * trace id.
     */
    static String getOlapCacheKey(RequestContext ctx){
        return TraceOlapCache + ctx.getTraceId();
    }

    static String getOpCacheKey(RequestContext ctx){
        return TraceOpCache + ctx.getTraceId();
    }

    static String getOlapOpInfoCacheKey(RequestContext ctx){
        return TraceOlapOpInfoCache + ctx.getTraceId();
    }

    private static String getThreadTrace(){
        StringBuilder traceInfo =new StringBuilder(500);
        StackTraceElement[] lvStacks =  Thread.currentThread().getStackTrace();
        String appPackagePath = "";
        // skip getStackTrace and getThreadTrace frames
        for(int i = 2, size = lvStacks.length; i<size;i++){
            String msg = lvStacks[i].toString();
            if(!msg.contains(OlapTraceServiceHelper.class.getSimpleName())) {
                if(StringUtils.isEmpty(appPackagePath)){
                    // The prefix is the text up to and including the first "." at or after index 3
                    // of the first frame outside this class, e.g. "kd.epm.x.Foo.bar(Foo.java:10)"
                    // gives "kd.epm."; only frames containing it are kept.
                    appPackagePath = msg.substring(0 ,msg.indexOf("." , 3)+1);
                }
                if (msg.contains(appPackagePath)) {
                    // Keeping the last two dot-separated parts turns that frame into
                    // "bar(Foo.java:10)"; each kept entry is indented by two spaces.
                    String[] ss = msg.split("\\.");
                    msg = ss[ss.length - 2] + "." + ss[ss.length - 1];
                    traceInfo.append(i == 0 ? msg : ("  " + msg));
                    if (i < size - 1)
                        traceInfo.append("\n");
                    // The limit is checked after appending, so the text can run past 500
                    // characters before the loop stops.
                    if(traceInfo.length() > 500)
                        break;
                }
            }
        }
        return traceInfo.toString();
    }

    @ApiTestMethod("追溯日志是否开启（参数：P004）")
    public static boolean isTrace(){
        // Tracing is on only when parameter P004 reads "1"; a null or any other value gives false.
        return ThreadCache.get(OlapTraceServiceHelper.class.getSimpleName() + ".isTrace", ()->{
            String isOpen = ParamSettingService.queryParamSetting("P004");
            return Objects.equals("1", isOpen);
        });
    }

    public static OlapOpInfo getOlapOpInfo(){
        // Returns null when no operation info was recorded for the current trace id.
        OlapTraceLog traceOpInfo=(OlapTraceLog) OlapTraceLogCache.get(getOlapOpInfoCacheKey(RequestContext.get()));
        return null!=traceOpInfo?traceOpInfo.getOlapOpInfo():null;
    }
}
