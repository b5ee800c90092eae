/*
 * Drives the parameter-setting edit dialog. After new data is created, it reads a serialized
 * ParamSettingModel from the form's show parameter (placed there by ParamSetEditPage) and copies
 * its name, number, desc and parameter values into the form model. Clicking OK checks the required
 * fields, gathers the current field values and operation-log text into a PsResultModel, and saves
 * the model through ParamSetSaveOp; on success it returns a result to the parent and closes. Any
 * property change marks the data dirty, and closing while dirty is cancelled in favour of a
 * confirm box. Subclasses can change the ignored properties, the validation and the after-save
 * hook.
 */
package kd.epm.epbs.formplugin.param.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.paramsetting.ParamSetSaveOp;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ParamSetEditOperation extends AbstractFormPlugin {

    protected static final String BTN_OK = "btnok";
    /**
     * Names of the setting's own identity fields, which are skipped both when filling parameter
     * fields and when collecting them for saving.
     */
    protected static final List<String> DefaultIgnoreProperties = Lists.newArrayList("number", "name", "desc", "multilanguagetext");
    /**
     * Filled lazily by getParamSettingModel, so read it through that method unless a call to it
     * has already run.
     */
    private ParamSettingModel paramSettingModel;

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setParamSettingModel();

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            // 选了但加载不出来的情况
            if (getParamSettingModel().getType() == null) {
                return;
            }
            if (validateBeforeSave()) {
                PsResultModel res = getCustomParams();

                actionSaveParam(res);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 编辑器值变更时标记数据已变更
        this.getModel().setDataChanged(true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 有未保存的更改时弹出确认框
        if (this.getModel().getDataChanged()) {

            // Custom captions for the two buttons of the OKCancel confirm box.
            Map<Integer, String> btnNames = new HashMap<>(2);
            btnNames.put(2, OperationTypeEnum.BACK_EDIT.getName());
            btnNames.put(6, OperationTypeEnum.EXIT.getName());
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否保存直接退出？若不保存，将丢失这些更改。",
                            "ParamSetEditOperation_2", "epm-epbs-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("treeClick_confirm", this), btnNames);
            // Cancelling keeps the view open until the user answers; confirmCallBack performs the
            // actual close.
            e.setCancel(true);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String confirmId = messageBoxClosedEvent.getCallBackId();
        if ("treeClick_confirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {

            // The dirty flag must be cleared before close, otherwise beforeClosed would cancel the
            // close again and show the confirm box in a loop.
            getView().getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    private void setParamSettingModel() {
        ParamSettingModel paramSettingModel = getParamSettingModel();
        if (paramSettingModel != null) {
            this.getModel().setValue("name", paramSettingModel.getName());
            this.getModel().setValue("number", paramSettingModel.getNumber());
            this.getModel().setValue("desc", paramSettingModel.getDesc());
            setParams();
        }
    }

    protected void setParams() {

        // This call also fills the paramSettingModel field, which the next lines read directly.
        Object params = getParamSettingModel().getParamsWithDateType();

        if (paramSettingModel.getType() == null) return;
        // A single-param type puts the whole value into the one "params" field; otherwise params
        // is treated as a JSONObject keyed by property name and spread over the matching fields.
        if (paramSettingModel.getType().isSingleParam()) {
            this.getModel().setValue("params", params);
        } else {
            List<String> ignoreProperties = getIgnoreProperties();
            for (IDataEntityProperty property : this.getModel().getDataEntityType().getProperties()) {
                if (ignoreProperties.contains(property.getName())) {
                    continue;
                }
                setParamByJson((JSONObject) params, property);
            }
        }
    }

    public final ParamSettingModel getParamSettingModel() {
        // Deserializes once per plugin instance; if the custom param is missing or yields null, an
        // empty model is used, so callers never get null, though its type may be null.
        if (paramSettingModel == null) {
            String serializedModel = (String) this.getView().getFormShowParameter().getCustomParam(ParamSetEditPage.PARAM_SETTING);
            if (serializedModel != null) {

                paramSettingModel = ObjectSerialUtil.deSerializedBytes(serializedModel);
            }
        }

        if (paramSettingModel == null) {
            paramSettingModel = new ParamSettingModel();
        }
        return paramSettingModel;
    }

    public void beforeActionSaveParam() {
        // Only new settings take number, name and desc from the form; when editing, these come
        // from the loaded model.
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            ParamSettingModel paramSettingModel = getParamSettingModel();
            paramSettingModel.setNumber(this.getModel().getValue("number").toString());
            paramSettingModel.setName((ILocaleString) this.getModel().getValue("name"));
            paramSettingModel.setDesc((ILocaleString) this.getModel().getValue("desc"));
        }
    }


    public void actionSaveParam(PsResultModel res) {
        // Order matters: identity fields and params are copied into the model before the save, and
        // the add-new flag tells ParamSetSaveOp whether to insert or update.
        beforeActionSaveParam();
        ParamSettingModel paramSettingModel = getParamSettingModel();
        paramSettingModel.setParamsWithDateType(res.getParams());
        paramSettingModel.setShow(res.isShow());
        EpbsOperationResult result = new ParamSetSaveOp(OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus(),
                paramSettingModel, res.getOperationLogs()).save();
        if (result.isSuccess()) {
            afterSave();
            getView().returnDataToParent(new EpbsOperationResult());
            // Clearing the dirty flag before close stops beforeClosed from asking for
            // confirmation; on failure the view stays open with the message shown.
            this.getModel().setDataChanged(false);
            this.getView().close();
        } else {
            this.getView().showTipNotification(result.getMsg());
        }
    }

    protected List<String> getIgnoreProperties() {
        return DefaultIgnoreProperties;
    }

    protected void setParamByJson(JSONObject jsonObj, IDataEntityProperty property) {
        String name = property.getName();
        // A value is set only when the JSON exists and the form has a control of that name; entry
        // properties and null values are skipped, so those fields keep their defaults.
        if (null != jsonObj && null != this.getControl(name)) {
            Object value = jsonObj.get(name);
            if (!(property instanceof EntryProp) && null != value) {
                if (property instanceof DateTimeProp) {
                    // Dates are stored as epoch millis and multi-basedata values as a JSON array,
                    // so both are converted back to the types the model's setValue takes.
                    value = new Date((Long) value);
                } else if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                    value = ((JSONArray) value).toArray();
                }
                this.getModel().setValue(name.toLowerCase(Locale.ROOT), value);
            }
        }
    }

    /**
     * 值返回
     */
    protected PsResultModel getCustomParams() {

        // Single-param case: the value is returned with one log entry of the form
        // "displayName:formattedValue".
        if (getParamSettingModel().getType().isSingleParam()) {
            IDataEntityProperty property = this.getModel().getProperty("params");
            String s = ParamSettingUtils.formatPropString(this.getModel().getValue("params"), property);
            String displayName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();

            return new PsResultModel(this.getModel().getValue("params"),
                    ParamSettingUtils.isShow(property),
                    Collections.singletonList(displayName + ":" + s));
        }
        List<String> ignoreProperties = getIgnoreProperties();
        Map<String, Object> customParams = Maps.newHashMap();
        StringJoiner opLogs = new StringJoiner(";");

        DataEntityPropertyCollection collection = this.getModel().getDataEntity().getDynamicObjectType().getProperties();

        // For each basedata property "x", its companion "x_id" property is skipped in the loop,
        // because the id is already stored under "x"; for example "currency" makes "currency_id"
        // ignored.
        Set<String> baseIdProps = collection.stream()
                .filter(e -> e instanceof BasedataProp)
                .map(e -> e.getName() + "_id").collect(Collectors.toSet());

        for (IDataEntityProperty property : collection) {
            String propName = property.getName();
            if (ignoreProperties.contains(propName) || baseIdProps.contains(propName)) {
                continue;
            }
            Object propValue = this.getModel().getValue(propName);

            if (property instanceof BasedataProp) {
                DynamicObject dyn = (DynamicObject) propValue;
                // Basedata is stored by primary key, with 0L when nothing is selected.
                customParams.put(propName, null != dyn ? dyn.getPkValue() : 0L);
            } else if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                MulBasedataDynamicObjectCollection list = (MulBasedataDynamicObjectCollection) propValue;
                // Multi-basedata is stored as the list of each row's "fbasedataid_id" value; an
                // empty selection gives an empty list.
                customParams.put(propName, list.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList()));
            } else if (!(property instanceof EntryProp)) {
                customParams.put(propName, propValue);
            }

            String showParam = ParamSettingUtils.formatPropString(propValue, property, this.getView().getService(IClientViewProxy.class));
            String key = property.getDisplayName() == null ? propName : property.getDisplayName().getLocaleValue();

            // When the property count minus the "_id" companions is exactly 5, entries are logged
            // as bare values; otherwise as "name:value". For example, 7 properties with 2 basedata
            // gives 7 - 2 = 5, so bare values are logged.
            if (collection.size() - baseIdProps.size() == 5) {
                opLogs.add(showParam);
            } else {
                opLogs.add(key + ":" + showParam);
            }
        }
        // All log entries are joined with ";" into a single string.
        return new PsResultModel(customParams, Collections.singletonList(opLogs.toString()));
    }


    /**
     * 校验必录项
     */
    protected boolean validateBeforeSave() {
        return validateMustInput();
    }

    protected boolean validateMustInput() {
        return validateMustInput(getMustInputKey());
    }

    /**
     * 获取当前页面的必须录入项
     *
     * @return List<FieldTip>
     */
    public final List<FieldTip> getMustInputKey() {
        List<FieldTip> keys = Lists.newArrayList();
        DataEntityPropertyCollection props = this.getModel().getDataEntity().getDataEntityType().getProperties();
        props.forEach(e -> {
            // The check runs twice for each failing property, because the tip that gets added
            // comes from a second call.
            FieldTip fieldTip = getMustInputKey(e);
            if (null != fieldTip) {
                keys.add(getMustInputKey(e));
            }
        });
        return keys;
    }

    /**
     * 校验必录项，通过属性名查找
     */
    public final FieldTip getMustInputKey(String propName) {
        DataEntityPropertyCollection props = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // Returns null for an unknown property name instead of throwing.
        IDataEntityProperty prop = props.stream()
                .filter(e -> Objects.equals(propName, e.getName()))
                .findFirst().orElseGet(() -> null);
        return (null != prop) ? getMustInputKey(prop) : null;
    }


    /**
     * 校验必录项，按属性校验
     */
    private FieldTip getMustInputKey(IDataEntityProperty prop) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FieldTip mustInputKey = null;
        // Boolean properties are never reported as missing.
        if (prop instanceof BooleanProp) {
            return mustInputKey;
        }
        String propName = prop.getName();
        // For field and basedata properties, emptiness is judged by whether the stored value is
        // blank.
        boolean isPropNull = StringUtils.isBlank(dataEntity.get(propName));
        if (prop instanceof FieldProp) {
            if (((FieldProp) prop).isMustInput() && isPropNull) {
                mustInputKey = buildNullFieldTip(propName);
            }
        } else if (prop instanceof BasedataProp) {
            if (((BasedataProp) prop).isMustInput() && isPropNull) {
                mustInputKey = buildNullFieldTip(propName);
            }
        } else if (prop instanceof MulBasedataProp) {
            // Multi-basedata counts as missing when its collection is empty or null.
            if (((MulBasedataProp) prop).isMustInput() && CollectionUtils.isEmpty((ArrayList<Object>) dataEntity.get(propName))) {
                mustInputKey = buildNullFieldTip(propName);
            }
        }
        return mustInputKey;
    }

    private FieldTip buildNullFieldTip(String propName) {
        return new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, propName,
                new LocaleString(ResManager.loadKDString("值不能为空",
                        "ParamSetEditOperation_0", "epm-epbs-formplugin", new Object[0])).getLocaleValue());
    }


    protected boolean validateMustInput(List<FieldTip> fieldKeys) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // The message is the prefix, then each display name in quotes followed by a comma, and the
        // last comma is replaced with "。". For example, keys with names A and B give the prefix
        // followed by “A”,“B”。 An empty list passes.
        if (fieldKeys.size() != 0) {
            StringBuilder errorDesc = new StringBuilder().append(ResManager.loadKDString("请按要求填写",
                    "ParamSetEditOperation_1", "epm-epbs-formplugin", new Object[0]));
            for (FieldTip fieldKey : fieldKeys) {
                String paramKey = fieldKey.getFieldKey();
                String paramName = properties.get(paramKey).getDisplayName().getLocaleValue();
                errorDesc.append("“").append(paramName).append("”,");
            }
            errorDesc.setCharAt(errorDesc.length() - 1, '。');
            this.getView().showTipNotification(errorDesc.toString());
            return false;
        }
        return true;
    }


    /**
     * Empty hook, run after a successful save and before the view closes.
     */
    protected void afterSave() {

    }

    public final long getModelId() {
        return getParamSettingModel().getModelId();
    }
}
