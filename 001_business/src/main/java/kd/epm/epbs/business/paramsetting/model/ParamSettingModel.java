/*
 * Holds one preset parameter's definition and its value for one model, moving between a stored
 * epbs_preset_param row and the edit pages. createInstance reads a row and picks the value string
 * from the row's entries or its default, and genDynamicObject builds a new row from the fields.
 * All value conversion is keyed on type, and formType together with form decides which edit form
 * opens. Every field has a public setter, so a caller can change a model between reading and
 * writing.
 */
package kd.epm.epbs.business.paramsetting.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.lang.StringUtils;

/**
 * A preset parameter (epbs_preset_param) as the edit pages and ParamSetSaveOp handle it: its
 * definition plus the value (params, the stored string form) for one model.
 */
public class ParamSettingModel implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Entity that genDynamicObject creates rows of.
     */
    private static final String ENTITY = "epbs_preset_param";

    private long id;
    private long modelId;
    private String number;
    private ILocaleString name;
    private ILocaleString desc;
    /**
     * Value as stored text; the typed accessors convert it using type.
     */
    private String params;
    private boolean show;
    /**
     * Compared with the PsFormTypeEnum indexes. When it is CUSTOM, getFormId returns form as a
     * form id; getFormModel always parses form as form JSON.
     */
    private int formType;
    private String form;
    private boolean sys;
    private boolean isolate;
    /**
     * getFormId falls back to the common form when this is null; genDynamicObject needs it set.
     */
    private PsDataTypeEnum type;
    /**
     * Base data ids of the nodeids collection, read in createInstance and written back by
     * genDynamicObject.
     */
    private List<Long> nodes = new ArrayList<>(2);

    /**
     * The value is the model's own entry when the parameter is isolated and has one, else the
     * shared model-0 entry, else the default.
     */
    public static ParamSettingModel createInstance(DynamicObject dy, long modelId) {
        ParamSettingModel m = new ParamSettingModel();
        m.id = dy.getLong("id");
        m.modelId = modelId;
        m.number = dy.getString("number");
        m.name = dy.getLocaleString("name");
        m.desc = dy.getLocaleString("desc");
        m.show = dy.getBoolean("isshow");
        m.formType = dy.getInt("formtype");
        m.form = dy.getString("form");
        // Both flags are stored as text: only "1" reads as true, any other value or null reads as
        // false.
        m.sys = "1".equals(dy.getString("issys"));
        m.isolate = "1".equals(dy.getString("isolate"));
        m.type = PsDataTypeEnum.getByIndex(dy.getInt("type"));
        // One id per nodeids row, taken from its fbasedataid_id.
        dy.getDynamicObjectCollection("nodeids").forEach(e -> m.nodes.add(e.getLong("fbasedataid_id")));
        String shared = null;
        String own = null;
        // With several entries for the same model, the last one read wins. When modelId is 0, its
        // entry takes the first branch and counts as the shared value.
        for (DynamicObject e : dy.getDynamicObjectCollection("entryentity")) {
            if (e.getLong("model_id") == 0L) {
                shared = e.getString("params");
            } else if (m.isolate && e.getLong("model_id") == modelId) {
                own = e.getString("params");
            }
        }
        // Only null falls through, so an empty own or shared string is kept as the value.
        m.params = own != null ? own : shared != null ? shared : dy.getString("defaultparams");
        // 通用表单的JSON参数填充默认值: default keys are added where missing, as the readers do.
        if (m.type == PsDataTypeEnum.JSON && m.formType == PsFormTypeEnum.COMMON.getIndex() && StringUtils.isNotEmpty(m.params)) {
            JSONObject value = JSONUtils.parse(m.params, JSONObject.class);
            JSONUtils.parse(dy.getString("defaultparams"), JSONObject.class).forEach(value::putIfAbsent);
            // The merged object is serialised back into params, so later readers see the default
            // keys too.
            m.params = value.toJSONString();
        }
        return m;
    }

    /**
     * A new epbs_preset_param row for this definition, with its shared (model 0) entry holding the
     * params.
     */
    public DynamicObject genDynamicObject() {
        // Builds the row only; nothing here saves it, and id and modelId are not written.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("number", number);
        dy.set("name", name);
        dy.set("desc", desc);
        // The current value is written both as the default and as the shared entry, so it becomes
        // the default too.
        dy.set("defaultparams", params);
        // formType and type are stored as the text of their index; createInstance reads them back
        // with getInt.
        dy.set("formtype", formType + "");
        dy.set("form", form);
        dy.set("isshow", show);
        dy.set("issys", sys ? "1" : "0");
        dy.set("isolate", isolate ? "1" : "0");
        // type must be set before this call.
        dy.set("type", type.getIndex() + "");
        DynamicObjectCollection nodeids = dy.getDynamicObjectCollection("nodeids");
        nodes.forEach(e -> nodeids.addNew().set("fbasedataid_id", e));
        // Only one entry is made, for model 0, so the new row has no per-model values.
        DynamicObject entry = dy.getDynamicObjectCollection("entryentity").addNew();
        entry.set("model_id", 0L);
        entry.set("params", params);
        return dy;
    }

    /**
     * The value form: the custom form, the common JSON form, or the single-value form of the data
     * type (epbs_paramset_bool, ..._text, ...).
     */
    public String getFormId() {
        // Custom is checked first, so a custom form is returned even when type is null.
        if (formType == PsFormTypeEnum.CUSTOM.getIndex()) {
            return form;
        }
        if (formType == PsFormTypeEnum.COMMON.getIndex() || type == null) {
            return "epbs_paramset_common";
        }
        // Example: a BOOL type gives "epbs_paramset_bool". Locale.ENGLISH keeps the lowercasing
        // the same whatever the default locale is.
        return "epbs_paramset_" + type.name().toLowerCase(Locale.ENGLISH);
    }

    /**
     * The value as an object of the data type (Boolean, Long, Date, BigDecimal, JSONObject...).
     */
    public Object getParamsWithDateType() {
        // Conversion follows type, so type and params must agree.
        return ParamSettingUtils.convertParams2Object(type, params);
    }

    public void setParamsWithDateType(Object value) {
        // Inverse of getParamsWithDateType: the object is turned back into stored text by type.
        this.params = ParamSettingUtils.convertParams2String(type, value);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getDesc() {
        return desc;
    }

    public void setDesc(ILocaleString desc) {
        this.desc = desc;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public int getFormType() {
        return formType;
    }

    public void setFormType(int formType) {
        this.formType = formType;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    /**
     * The form JSON read into its model (controls and form plug-in).
     */
    public ParamSetFormModel getFormModel() {
        // form is parsed again on every call. An empty form, or one that does not start with "{",
        // gives an empty model.
        return PsControlFieldUtils.castJson2Form(form);
    }

    public boolean isSys() {
        return sys;
    }

    public void setSys(boolean sys) {
        this.sys = sys;
    }

    public boolean isIsolate() {
        return isolate;
    }

    public void setIsolate(boolean isolate) {
        this.isolate = isolate;
    }

    public PsDataTypeEnum getType() {
        return type;
    }

    public void setType(PsDataTypeEnum type) {
        this.type = type;
    }

    public List<Long> getNodes() {
        return nodes;
    }

    public void setNodes(List<Long> nodes) {
        this.nodes = nodes;
    }
}
