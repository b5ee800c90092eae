/*
 * Fills the "detail" field of a log-detail form when it opens. A "transactionid" parameter takes
 * precedence: the command info for that cube and transaction is parsed as JSON and pretty-printed
 * with null fields kept. Otherwise, a "traceid" parameter turns the matching trace op-log rows
 * into readable text. With neither parameter, detail is left unset.
 */
package kd.epm.epbs.formplugin.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.trace.TraceOpLogHelper;

public class OlapDataLogMsgPlugin extends AbstractFormPlugin {
    protected static String EXTINFO = "extinfo";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String cubeNumber = (String) params.get("cubeNumber");

        String transactionid = getTransactionid();
        String traceid = getTraceid();

        if (StringUtils.isNotEmpty(transactionid)) {
            String value = OlapOpLogHelper.queryTransactionCommandInfo(cubeNumber, transactionid);
            JSONObject jsonObject = JSONObject.parseObject(value);
            getModel().setValue("detail", JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
        } else if (StringUtils.isNotEmpty(traceid)){
            String value = queryDetailByTraceid(traceid, TraceOpLogHelper.queryTraceOpLogByTraceid(traceid));
            getModel().setValue("detail", value);
        }
    }

    public final Long getModelId() {
        // Casts the "KEY_MODEL_ID" parameter straight to Long.
        return (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }
    public final String getTransactionid() {
        return (String) getView().getFormShowParameter().getCustomParam("transactionid");
    }

    public final String getTraceid() {
        return (String) getView().getFormShowParameter().getCustomParam("traceid");
    }

    /**
     * Each row becomes five labelled lines: operation name, time, traceid, description and detail.
     * Any non-empty extension text is appended after all rows. A null or empty collection gives an
     * empty string.
     */
    public String queryDetailByTraceid(String traceid, DynamicObjectCollection doc) {
        StringBuilder sb = new StringBuilder();
        if(doc==null || doc.isEmpty()) {
            return sb.toString();
        }

        for(DynamicObject obj : doc) {
            sb.append(ResManager.loadKDString("操作名称：", "OlapDataLogMsgPlugin_1", "epm-epbs-formplugin")).append(obj.getString("opname")).append("\n");
            sb.append(ResManager.loadKDString("上机操作时间：", "OlapDataLogMsgPlugin_2", "epm-epbs-formplugin")).append(obj.getString("opdate")).append("\n");
            sb.append("traceid:").append(obj.getString("traceid")).append("\n");
            sb.append(ResManager.loadKDString("操作描述：", "OlapDataLogMsgPlugin_3", "epm-epbs-formplugin")).append(obj.getString("opdesc")).append("\n");
            sb.append(ResManager.loadKDString("操作细节：", "OlapDataLogMsgPlugin_4", "epm-epbs-formplugin")).append(obj.getString("detail")).append("\n");
        }
        String extInfo = buildExtendInfo(doc);
        if(StringUtils.isNotEmpty(extInfo)) sb.append(extInfo);

        return sb.toString();
    }

    /**
     * 子类可重载，添加自定义的信息
     * @param doc
     */
    protected String buildExtendInfo(DynamicObjectCollection doc) {
        // The base class returns null, so nothing extra is appended.
        return null;
    }
}
