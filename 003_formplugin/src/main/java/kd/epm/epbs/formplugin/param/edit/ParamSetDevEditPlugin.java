/*
 * Fills the parameter definition form from the ParamSettingModel and, when OK is clicked, checks
 * the data type and default value, copies the form fields back into that model and saves it
 * through ParamSetSaveOp. setParams writes model values into form fields, and click reads them
 * back under the same field keys, so a key renamed in one method must be renamed in the other. The
 * data type lives in the form as its enum index written as text, and click turns it back into a
 * PsDataTypeEnum. A successful save hands the result to the parent view and closes the form, while
 * a failed save only shows its message.
 */
package kd.epm.epbs.formplugin.param.edit;

import java.util.Collections;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.epm.epbs.business.paramsetting.ParamSetSaveOp;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Definition form ebps_param_set_dev: shows a parameter's definition and saves it as a source
 * definition (new, or changed in place) with its default value.
 */
public class ParamSetDevEditPlugin extends ParamSetEditOperation {

    /**
     * type and formtype are written as text because click reads them back with Integer.parseInt; a
     * model with no type leaves the type field untouched.
     */
    @Override
    protected void setParams() {
        ParamSettingModel m = getParamSettingModel();
        if (m.getType() != null) {
            getModel().setValue("type", String.valueOf(m.getType().getIndex()));
        }
        getModel().setValue("formtype", String.valueOf(m.getFormType()));
        getModel().setValue("form", m.getForm());
        getModel().setValue("params", m.getParams());
        getModel().setValue("isolate", m.isIsolate());
        getModel().setValue("issys", m.isSys());
        getModel().setValue("isshow", m.isShow());
        // Node ids that are null or 0 are dropped before they reach the multi-select, so nodes [0,
        // 12, null] show only 12.
        getModel().setValue("nodeids", m.getNodes().stream().filter(e -> e != null && e != 0L).toArray());
        // The number identifies an existing definition, so it stays as it is.
        getView().setEnable(m.getId() == 0, "number");
    }

    /**
     * Any control other than the OK button is ignored, so the checks and the save run only on OK.
     */
    @Override
    public void click(EventObject evt) {
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String type = (String) getModel().getValue("type");
        // A missing or empty type gives null, which fails the check below; otherwise the text is
        // the enum index, so "2" goes to getByIndex(2).
        PsDataTypeEnum dataType = type == null || type.isEmpty() ? null : PsDataTypeEnum.getByIndex(Integer.parseInt(type));
        String params = (String) getModel().getValue("params");
        // The default value is parsed with the chosen type only to see whether it fits, and the
        // parsed object is discarded. Any RuntimeException clears dataType, so a value that does
        // not fit and a missing type both end at the same tip.
        try {
            ParamSettingUtils.convertParams2Object(dataType, params);
        } catch (RuntimeException e) {
            dataType = null;
        }
        if (dataType == null) {
            // The tip asks the user to choose a data type and enter a default value that matches
            // it; nothing is saved.
            getView().showTipNotification(ResManager.loadKDString("请选择数据类型，并录入与之相符的默认值。",
                    "ParamSetDevEditPlugin_0", "epm-epbs-formplugin"));
            return;
        }
        // Fields not set below, such as the id, keep whatever the model from getParamSettingModel
        // already holds.
        ParamSettingModel m = getParamSettingModel();
        m.setNumber((String) getModel().getValue("number"));
        m.setName((ILocaleString) getModel().getValue("name"));
        m.setDesc((ILocaleString) getModel().getValue("desc"));
        m.setType(dataType);
        m.setFormType(Integer.parseInt((String) getModel().getValue("formtype")));
        m.setForm((String) getModel().getValue("form"));
        m.setParams(params);
        m.setIsolate((Boolean) getModel().getValue("isolate"));
        m.setSys((Boolean) getModel().getValue("issys"));
        m.setShow((Boolean) getModel().getValue("isshow"));
        // Each selected node row carries its id in fbasedataid_id, and an empty selection gives an
        // empty list.
        m.setNodes(((DynamicObjectCollection) getModel().getValue("nodeids")).stream()
                .map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // The params text goes into the model and also travels as the single element of the list
        // passed to the save operation.
        EpbsOperationResult result = new ParamSetSaveOp(true, m, Collections.singletonList(params)).save();
        if (result.isSuccess()) {
            getView().returnDataToParent(result);
            // The changed flag is cleared before close so that closing does not ask about unsaved
            // edits.
            getModel().setDataChanged(false);
            getView().close();
        } else {
            getView().showTipNotification(result.getMsg());
        }
    }
}
