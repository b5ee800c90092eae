/*
 * Reads a parameter's value by number, optionally scoped to an app or a model, through the shared
 * common cache. The public overloads build a ParamSettingPojo and pass it to the private generic
 * method, which builds the cache key. On a cache miss it runs the query that joins the definition
 * with its value rows. The model's own row wins over the shared row, entry params win over
 * defaultparams, and JSON parameters of common forms are merged with their defaults.
 * ParamSetSaveOp invalidates these keys when it writes.
 */
package kd.epm.epbs.business.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.pojo.ParamSettingPojo;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 参数设置
 */
public class ParamSettingService {

    private ParamSettingService(){}

    private static final Log LOG = LogFactory.getLog(ParamSettingService.class);

    public static <T> T queryParamSetting(String number) {
        // With no model and no app, the key is "number|0" and only the shared value is read.
        return queryParamSetting(new ParamSettingPojo(number),(T k)->k);
    }

    /**
     * The cache key includes the appNum, so a value read for one app is not returned for another.
     */
    public static <T> T queryParamSetting(String appNum, String number) {
        return queryParamSetting(new ParamSettingPojo(appNum, null, number),(T k)->k);
    }

    public static <T> T queryParamSetting(long modelId, String number) {
        return queryParamSetting(modelId, number,(T k)->k);
    }

    /**
     * The stored value is cached; the function converts it on every call, so callers may pass
     * different functions.
     */
    public static <T,R> R queryParamSetting(long modelId, String number, Function<T, R> function) {
        return queryParamSetting(new ParamSettingPojo(modelId,number),function);
    }

    private static Object queryParamSetting(ParamSettingPojo paramSettingPojo) {
        String number = paramSettingPojo.getNumber();
        QFilter qFilters = new QFilter("number", "=", number);
        if (StringUtils.isNotEmpty(paramSettingPojo.getAppNum()))
        {
            qFilters.and("nodeids.fbasedataid.appnum", "=", paramSettingPojo.getAppNum());
        }

        // A null or zero model id reads only the shared row, model 0.
        boolean isolate = paramSettingPojo.getModelId() != null && paramSettingPojo.getModelId()!=0;
        //隔离
        if (isolate) {
            qFilters.and("entryentity.model", "in", Arrays.asList(0L, paramSettingPojo.getModelId()));
        }
        else {
            qFilters.and("entryentity.model", "=", 0L);
        }
        // 值  数据类型  表单类型  url  参数1 关键词。。。 如果是不隔离，默认值只取通用值
        DynamicObjectCollection params = QueryServiceHelper.query("epbs_preset_param",
                "number,isolate,type,formtype,form,defaultparams,entryentity.params,entryentity.model",
                qFilters.toArray(), "entryentity.model desc");
        if (CollectionUtils.isEmpty(params)) {
            // A parameter with no matching row yields null, which is cached like any other value.
            return null;
        }
        // A mismatch between the requested isolation and the definition's isolate flag is only
        // logged; the first row is still used.
        if((isolate ? 1 : 0) != params.get(0).getInt("isolate") ){
            LOG.error(String.format("查询参数不合法，编码[%s]体系[%s]。返回该参数默认值",number,paramSettingPojo.getModelId()));
        }
        return getParamValue(params.get(0));
    }

    /***********模型处理**************************/

    public static String getNumberAndModelKey(String number,Long modelId){
        // Number "P01" with model 12 gives "P01|12"; a null model gives "P01|0".
        return String.format("%s|%s",number,getStringModelId(modelId));
    }


    /**
     * Wraps the loaded value so that a null result is still held in the cache as a non-null
     * object.
     */
    static  class PsModel<T>{
        protected T value;

        public PsModel( T t){
            value=t;
        }

        public T getValue(){
            return value;
        }
    }

    private static <T,R> R queryParamSetting(ParamSettingPojo pojo,Function<T,R> function) {
        // "number|model" as the key saves invalidate, with "|appNum" when an app is given.
        String key = getNumberAndModelKey(pojo.getNumber(), pojo.getModelId())
                + (StringUtils.isNotEmpty(pojo.getAppNum()) ? "|" + pojo.getAppNum() : "");
        // The raw cast passes the cached value to any function; if the value is not a T, the
        // function throws ClassCastException.
        return  (R) ((Function) function).apply(GlobalCacheServiceHelper.getCommonCache().getOrLoad(key,() -> new PsModel(queryParamSetting(pojo))).getValue());
    }

    private static String getStringModelId(Long modelId) {
        return modelId == null ? "0" : "" + modelId;
    }
    /***********模型处理**************************/


    private static Object getParamValue(DynamicObject param) {
        PsDataTypeEnum psDataTypeEnum = PsDataTypeEnum.getByIndex(param.getInt("type"));
        int formType = param.getInt("formtype");
        String params;
        // 通用表单的JSON参数填充默认值
        if(psDataTypeEnum == PsDataTypeEnum.JSON  && PsFormTypeEnum.COMMON.getIndex() == formType){
            params = readDefaultParams(param);
        }else{
            params = getParams(param);
        }
        return ParamSettingUtils.convertParams2Object(psDataTypeEnum,params);
    }

    /**
     * Empty entry params fall back to the definition's defaultparams.
     */
    private static String getParams(DynamicObject param) {
        return  StringUtils.isNotEmpty(param.getString("entryentity.params")) ?
                param.getString("entryentity.params") : param.getString("defaultparams");
    }

    private static String readDefaultParams(DynamicObject param){
        if(StringUtils.isEmpty(param.getString("entryentity.params"))){
            return getParams(param);
        }
        // Defaults fill only the missing keys: defaults {"a":1,"b":2} with entry {"a":5} give
        // {"a":5,"b":2}.
        JSONObject defaultparamsJson = JSONUtils.parse(param.getString("defaultparams"), JSONObject.class);
        JSONObject paramJson = JSONUtils.parse(param.getString("entryentity.params"), JSONObject.class);
        defaultparamsJson.forEach(((Map) paramJson)::putIfAbsent);
        return paramJson.toJSONString();
    }

}
