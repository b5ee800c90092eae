/*
 * Opens parameter-setting forms. It is built either from an id and model id, which marks it for
 * reloading from the "epbs_preset_param" record, or from a ready model and a status. show opens
 * the model's own form as a modal and passes the serialized model under PARAM_SETTING, which
 * ParamSetEditOperation reads back. showDesign opens the fixed design form in a new main tab,
 * refusing system parameters outside dev mode. Both call initData first, so a reload happens
 * before the model is serialized.
 */
package kd.epm.epbs.formplugin.param.edit;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.ReflectUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ParamSetEditPage {

    /**
     * Custom-param key shared with ParamSetEditOperation, which deserializes the model from it.
     */
    public static final String PARAM_SETTING = "epbs_paramsetting_model";

    private ParamSettingModel paramSettingModel;

    private OperationStatus status;
    /**
     * Set only by the id-based factory; when false, the supplied model is shown as given.
     */
    private boolean isQuery;

    private ParamSetEditPage(ParamSettingModel paramSettingModel, OperationStatus status) {
        this.paramSettingModel = paramSettingModel;
        this.status = status;
    }

    private void initData(boolean isDesign) {
        // Reloads only when an id is set and this page was built from ids; a missing record throws
        // KDBizException and no form opens.
        if (paramSettingModel.getId() != 0 && isQuery) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(paramSettingModel.getId(), "epbs_preset_param");
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("找不到可用的记录。",
                        "ParamSetEditPage_1", "epm-epbs-formplugin", new Object[0]));
            }
            // 查询逻辑
            long modelId = paramSettingModel.getModelId();
            // The design view rebuilds the model with model id 0, while the normal view keeps the
            // original model id.
            paramSettingModel = ParamSettingModel.createInstance(dy, isDesign ? 0 : modelId);
        }
    }

    public static ParamSetEditPage createEditPage(Long id, Long modelId) {
        ParamSettingModel paramSettingModel = new ParamSettingModel();
        paramSettingModel.setId(id);
        paramSettingModel.setModelId(modelId);
        ParamSetEditPage page = new ParamSetEditPage(paramSettingModel, OperationStatus.EDIT);
        page.isQuery = true;
        return page;
    }

    public static ParamSetEditPage createEditPage(ParamSettingModel model, OperationStatus status) {
        return new ParamSetEditPage(model, status);
    }

    public void show(IFormView formView, CloseCallBack closeCallBack) {
        // 对参数名称，以及form做赋值
        initData(false);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(status);

        formShowParameter.setFormId(paramSettingModel.getFormId());
        formShowParameter.setCaption(ResManager.loadKDString("参数设置", "ParamSetEditPage_2", "epm-epbs-formplugin", new Object[0]));
        // Sizing and the custom plugin apply only when a form is defined and its type is not
        // CUSTOM.
        if (StringUtils.isNotEmpty(paramSettingModel.getForm()) && PsFormTypeEnum.CUSTOM.getIndex() != paramSettingModel.getFormType()) {
            ParamSetFormModel form = paramSettingModel.getFormModel();
            if(PsFormTypeEnum.COMMON.getIndex() == paramSettingModel.getFormType()) {

                StyleCss css = new StyleCss();
                if (CollectionUtils.isNotEmpty(form.getControls())) {

                    // Grows 50px per pair of controls from 400px, capped at 700px; for example, 5
                    // controls give 400 + 50 * 2 = 500px, and 14 give 750, capped to 700.
                    int height = 400 + 50 * (form.getControls().size() / 2);
                    css.setHeight((height > 700 ? 700 : height) + "px");
                    formShowParameter.getOpenStyle().setInlineStyleCss(css);
                }
            }
            if (StringUtils.isNotEmpty(form.getFormPlugin())) {

                ReflectUtils.getClazz(form.getFormPlugin());
                formShowParameter.addCustPlugin(form.getFormPlugin());
            }
        }
        formShowParameter.setCustomParam(PARAM_SETTING, ObjectSerialUtil.toByteSerialized(paramSettingModel));
        formShowParameter.setCloseCallBack(closeCallBack);

        formView.showForm(formShowParameter);
    }

    /**
     * 打开参数设计页面
     */
    public void showDesign(IFormView formView, CloseCallBack closeCallBack) {
        // 对参数名称，以及form做赋值
        initData(true);
        // 非开发环境下系统预置参数不可编辑
        if (!ParamSettingUtils.isDevModel() && paramSettingModel.getId() > 0 && paramSettingModel.isSys()) {
            // The tip replaces opening the form entirely.
            formView.showTipNotification(ResManager.loadKDString("系统预置参数不可以编辑。",
                    "ParamSetEditPage_3", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // Only an existing setting (id > 0) gets the edit caption; a new one keeps the form's
        // default caption.
        if (paramSettingModel.getId() > 0) {
            formShowParameter.setCaption(ResManager.loadKDString("编辑参数设置", "ParamSetEditPage_4", "epm-epbs-formplugin", new Object[0]));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.setStatus(status);
        // The design view always uses this one form, whatever formId the model holds.
        formShowParameter.setFormId("ebps_param_set_dev");
        formShowParameter.setCustomParam(PARAM_SETTING, ObjectSerialUtil.toByteSerialized(paramSettingModel));
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }


}
