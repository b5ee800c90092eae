package kd.epm.epbs.formplugin.param.edit;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;

/**
 * Common edit form epbs_paramset_common: one field per control of the parameter's form JSON, each
 * holding the value of its key in the parameter's JSON value.
 */
public class ParamSetCommonEditPlugin extends ParamSetEditOperation {

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        ParamSettingModel model = getParamSettingModel();
        Object value = model.getParamsWithDateType();
        try {
            MainEntityType type = (MainEntityType) e.getOriginalEntityType().clone();
            for (ParamSetControl control : model.getFormModel().getControls()) {
                Object v = value instanceof JSONObject ? ((JSONObject) value).get(control.getNumberWithDefault()) : null;
                type.registerProperty(PsControlFieldUtils.createField(control, v));
            }
            e.setNewEntityType(type);
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
