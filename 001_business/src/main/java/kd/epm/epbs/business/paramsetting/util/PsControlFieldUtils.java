package kd.epm.epbs.business.paramsetting.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;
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
}
