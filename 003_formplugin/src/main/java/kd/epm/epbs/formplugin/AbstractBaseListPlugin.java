/*
 * Base list plugin that hooks a model basedata field into fuzzy search and F7 selection, and
 * limits the models offered to the apps derived from the form's app id. At listener registration
 * it attaches a ModelFuzzySearchListener and itself as the before-F7 listener to that field.
 * beforeF7Select then serializes the same kind of ModelF7Param into the popup's custom params.
 * getModelId reads the chosen model, and writeLog records it with the entity name in operation
 * logs.
 */
package kd.epm.epbs.formplugin;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.business.bd.model.ModelF7Param;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.bd.model.ModelFuzzySearchListener;

/**
 * 主键带模型的基础列表插件
 *
 **/
public class AbstractBaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, IOperationLog {

    /**
     * Key of the model field; every lookup here (control, property check, F7 name match) uses this
     * one value, so overriding it moves all of them together.
     */
    public String getModelSign() {
        return "model";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar listener is added only when the view's exact class is FormView; a subclass
        // of FormView fails this equals check.
        if ( getView().getClass().equals(FormView.class) ) {
            this.addItemClickListeners("toolbarap");//注册工具条事件
        }
        BasedataEdit basedataEdit = this.getControl(this.getModelSign());
        // Lists without a model field skip both listeners.
        if ( null!= basedataEdit) {
            basedataEdit.addBasedataFuzzySearchListener(new ModelFuzzySearchListener(getModelF7Param()));
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    public long getModelId(){
        // The property check comes first, so a page whose entity has no model field yields 0
        // instead of reading a property that is not there.
        boolean exist = getView().getModel().getDataEntity().getDataEntityType().getProperties().containsKey(this.getModelSign());
        DynamicObject model = exist? (DynamicObject)getView().getModel().getValue(this.getModelSign()):null;
        // 0 means no model is chosen or there is no model field; writeLog passes this value on
        // unchanged.
        if ( model == null)
            return 0L;
        return model.getLong("id");
    }

    /**
     * Attaches the one listener to each named control that is found; keys with no control are
     * skipped.
     */
    public void addF7SelectListener(BeforeF7SelectListener listener, String... cKeys) {
        for (String ckey : cKeys) {
            BasedataEdit basedataEdit = this.getControl(ckey);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(listener);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Only the model field gets the param; other F7 fields on this list pass through
        // untouched.
        if ( Objects.equals(this.getModelSign(), name) ) {
            // The param is serialized to bytes under the key f7params, so the F7 form gets the
            // same app filter that fuzzy search uses.
            event.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(this.getModelF7Param()));
        }
    }

    protected ModelF7Param getModelF7Param() {
        ModelF7Param modelF7Param = ModelF7Param.newInstance();
        // The app id of the showing form picks which apps' models are offered.
        AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(getView().getFormShowParameter().getAppId());
        List<String> appnums;
        switch (appType) {
            case EPBS:
                // EPBS offers the models of every app listed by ModelListHelper except the report
                // app.
                appnums = ModelListHelper.getAppModelByEnum().stream().map(e -> e.getAppType().getAppNum()).collect(Collectors.toList());
                appnums.remove(AppTypeEnum.RPT.getAppNum());// 不显示报表空间的模型
                break;
            case BGBD:
                appnums = Lists.newArrayList(AppTypeEnum.BGMD.getAppNum(), AppTypeEnum.EB.getAppNum(), AppTypeEnum.BG.getAppNum());
                break;
            case CM:
                // CM and RPT each see only their own app's models.
                appnums = Lists.newArrayList(appType.getAppNum());
                break;
            case RPT:
                appnums = Lists.newArrayList(appType.getAppNum());
                break;
            default:
                // Any other app falls back to EPBS models.
                appnums = Lists.newArrayList(AppTypeEnum.EPBS.getAppNum());
                break;
        }
        modelF7Param.setAppnums(appnums);
        modelF7Param.setEntityNum(getView().getFormShowParameter().getFormId());
        return modelF7Param;
    }

    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }


    @Override
    public void writeLog(String opName, String opDescription) {
        // Log entries carry the entity name and the current model id, which is 0 when none is
        // chosen.
        OperationLogUtil.writeLog(getBizEntityNumber(), opName, opDescription, getModelId());
    }
}
