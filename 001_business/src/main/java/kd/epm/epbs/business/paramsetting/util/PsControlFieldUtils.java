package kd.epm.epbs.business.paramsetting.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;

/**
 * Reads the "form" JSON of a preset parameter:
 * {"formPlugin": "a.b.Plugin", "controls": [{"number": "x", "name": "..." | {"zh_CN": "..."}, "type": 1,
 * "tips": "...", "styles": {"comboxItems": [{"value": "A", "title": {"zh_CN": "..."}}]}}]}
 */
public class PsControlFieldUtils {
    private PsControlFieldUtils() {
    }

    /** The form model of a parameter's form JSON; an empty model for an empty text. */
    public static ParamSetFormModel castJson2Form(String json) {
        ParamSetFormModel form = new ParamSetFormModel();
        if (StringUtils.isEmpty(json) || !json.trim().startsWith("{")) {
            return form;
        }
        JSONObject j = JSON.parseObject(json);
        form.setFormPlugin(j.getString("formPlugin"));
        JSONArray controls = j.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject c = controls.getJSONObject(i);
            ParamSetControl control = new ParamSetControl();
            control.setNumber(c.getString("number"));
            control.setName(ParamSetControl.locale(c.get("name")));
            control.setType(c.getIntValue("type"));
            control.setTips(c.getString("tips"));
            if (c.getJSONObject("styles") != null) {
                control.setStyles(c.getJSONObject("styles"));
            }
            form.getControls().add(control);
        }
        return form;
    }

    /**
     * The field of a control: a choice control (combo, multi-combo, radio group) offers the items of
     * its styles; any other takes the kind of its current value (switch, whole number, number, text).
     */
    @SuppressWarnings("unchecked")
    public static FieldProp createField(ParamSetControl control, Object value) {
        FieldProp field;
        int type = control.getType();
        if (type == PsControlTypeEnum.COMBO.getIndex() || type == PsControlTypeEnum.MULCOMBO.getIndex()
                || type == PsControlTypeEnum.RADIOGROUP.getIndex()) {
            ComboProp combo = new ComboProp();
            for (Map<String, Object> item : (List<Map<String, Object>>) control.getStyles().getOrDefault("comboxItems", new JSONArray())) {
                combo.getComboItems().add(new ValueMapItem(null, String.valueOf(item.get("value")), ParamSetControl.locale(item.get("title"))));
            }
            field = combo;
        } else if (value instanceof Boolean) {
            field = new BooleanProp();
        } else if (value instanceof Integer || value instanceof Long) {
            field = new LongProp();
        } else if (value instanceof BigDecimal) {
            field = new DecimalProp();
        } else {
            field = new TextProp();
        }
        field.setName(control.getNumberWithDefault());
        field.setDisplayName(control.getName());
        return field;
    }
}
