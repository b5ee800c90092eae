/*
 * Builds one text field per dimension inside the "selmemberap" fieldset panel when the form opens,
 * and lets the user pick members through F7 dialogs that subclasses open. The selected member
 * numbers and ids are kept in the page cache, keyed by field key. afterCreateNewData renders the
 * fields, caches the field-key-to-dimension mapping, applies preset members from the show
 * parameters, and then sends "init_list" to the parent view. Later events (getEntityType, click,
 * propertyChanged) resolve keys through getDimMapping, which restores the mapping from the page
 * cache when this instance's field is empty. receiveMessage answers queries for member map, cube
 * number and dimension list, and resets all selections on "baritemreset".
 */
package kd.epm.epbs.formplugin.log;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections.MapUtils;

/**
 * @desc 维度成员查询
 *
 *
 */
public abstract class OlapDataLogDimPlugin extends AbstractFormPlugin implements IConsumerService<String, Map<String, Object>>, IPluginProviderService<Map<String, Object>, Map<String, Object>> {
    private final static Log log = LogFactory.getLog(OlapDataLogDimPlugin.class);

    // 页面维度成员组件中承载的容器ap标识
    private final static String SEL_MEMBER_AP = "selmemberap";
    // f7控件key前缀，后接小写的维度编码作为每个f7查询控件的key
    public final static String all_f7_key_prefix = "f7_";
    // f7控件key与维度编码的对应关系
    private Map<String, String> dim_f7Key;

    /**
     * Page cache key that holds the serialized field-key-to-dimension map, so the mapping can be
     * restored in later requests.
     */
    public final static String F7_MAPPING_CACHE = "f7_mapping_cache";

    // id数据key
    public final static String _ID = "_id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * The generated F7 fields exist in no static form metadata, so a TextEdit is built here for
     * any key with the prefix. Registering this plugin as its click listener is what routes the
     * field's button to click().
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith(all_f7_key_prefix)) {
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.setDraggable(true);
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    /**
     * Clones the original entity type and registers a text property for each mapped F7 key, so the
     * model can hold values for the dynamic fields. A clone failure is rethrown as a KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("CheckItemParamSetFormPlugin", exp.getMessage()),
                    new Object[0]);
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters here: showDimComponents creates the mapping and properties that
        // setMemberFromParam writes into, and showList reports to the parent only after presets
        // are applied.
        showDimComponents();
        setMemberFromParam();
        showList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Emptying an F7 field drops its cached numbers and ids, so no stale selection remains. A
        // non-empty change leaves the cache alone, because only the dialog callback and the
        // presets write it.
        if (getDimMapping().containsKey(key)) {
            Object value = getModel().getValue(key);
            if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
                clearMemberCache(key);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();// all_f7_key_prefix + 维度名
        if (key.startsWith(all_f7_key_prefix)) {
            Map<String, String> dimMapping = getDimMapping();
            // Maps the field key back to the original dimension number, for example "f7_entity" to
            // "Entity".
            String dimNumber = dimMapping.get(key);
            openF7(key, dimNumber);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cbe) {
        super.closedCallBack(cbe);
        String key = cbe.getActionId();
        // Only dialogs whose action id carries the F7 prefix are treated as member selections; the
        // action id is then used as the field key.
        if (key.startsWith(all_f7_key_prefix)) {
            Object returnData = cbe.getReturnData();
            f7ClosedCallBack(key, returnData);
        }
    }

    /**
     * 按维度顺序返回所有维度信息
     */
    abstract protected List<Dimension> getDimensionList();

    abstract protected void openF7(String f7Key, String dimNumber);

    /**
     * An empty return, such as a cancelled dialog, keeps the previous selection. Otherwise the
     * field shows the names joined by commas (rows A and B show "A,B"), and the numbers and ids
     * are cached in the same row order. Each row's primary key is cast to Long.
     */
    protected void f7ClosedCallBack(String f7Key, Object returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)returnData;
        List<String> names = new ArrayList<>(selectedRowCollection.size());
        List<Long> ids = new ArrayList<>(selectedRowCollection.size());
        List<String> numbers = new ArrayList<>(selectedRowCollection.size());
        for (ListSelectedRow data : selectedRowCollection) {
            ids.add((Long)data.getPrimaryKeyValue());
            numbers.add(data.getNumber());
            names.add(data.getName());
        }
        getModel().setValue(f7Key, String.join(",", names));
        cacheMemberNumbers(f7Key,numbers);
        cacheMemberIds(f7Key,ids);
    }

    public void cacheMemberIds(String f7Key, List<Long> ids) {
        // Ids go under the key plus "_id", and numbers under the bare key, both as JSON; the
        // readers and clearMemberCache use the same two keys.
        getPageCache().put(f7Key + "_id", SerializationUtils.toJsonString(ids));
    }

    public void cacheMemberNumbers(String f7Key, List<String> numbers) {
        getPageCache().put(f7Key, SerializationUtils.toJsonString(numbers));
    }

    /**
     * Returns null, not an empty list, when nothing is cached for the key.
     */
    public List<String> getMemberNumbersFromCache(String f7Key) {
        String numbers = getPageCache().get(f7Key);
        if (numbers != null) {
            return SerializationUtils.fromJsonString(numbers, List.class);
        }
        return null;
    }

    public List<Long> getMemberIdsFromCache(String f7Key) {
        String ids = getPageCache().get(f7Key + "_id");
        if (ids != null) {
            return SerializationUtils.fromJsonString(ids, List.class);
        }
        return null;
    }

    /**
     * Removes both the id entry and the number entry for the field.
     */
    public void clearMemberCache(String f7Key) {
        getPageCache().remove(f7Key + "_id");
        getPageCache().remove(f7Key);
    }

    /**
     * 子类实现，获取默认选中的维度成员数据。
     * key为维度编码，value为成员编码集合。
     */
    protected abstract Map<String,Set<String>> getMemberMap();

    /**
     * 返回上传日志的立方体
     */
    protected abstract String getCubeNumber();

    /**
     * 显示维度成员选择组件
     */
    private void showDimComponents() {
        Long modelId = getModelId();
        // Without a model id, no fields are built and no mapping is cached.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey(SEL_MEMBER_AP);

        fieldsetpanelap.setGrow(0);
        addF7Items(fieldsetpanelap, getDimensionList());
        // Replaces the panel's client metadata with the generated fields.
        this.getView().updateControlMetadata(SEL_MEMBER_AP, fieldsetpanelap.createControl());

        // 缓存映射关系
        cacheF7MappingKey();

        this.getView().updateView(SEL_MEMBER_AP);
        // Registers the same properties on the live model, so setValue on the new keys works in
        // this request. The model is then marked dirty and its cache is updated.
        this.registDynamicProps(this.getModel().getDataEntityType());
        this.getModel().getDataEntity().getLastDirty().set(1, true);
        this.getModel().updateCache();
    }


    /**
     * 获取单选的维度
     */
    abstract protected Set<String> getSingleDims();

    /**
     * 在容器下为每个维度添加f7文本控件
     *
     * @param pageViewPanel
     * @param dimensionList
     */
    private void addF7Items(ContainerAp<Container> pageViewPanel, List<Dimension> dimensionList) {
        // Each key is the prefix plus the lowercased dimension number (dimension "Entity" gives
        // "f7_entity"), while the mapping keeps the original case. Single-select dimensions get
        // their own button icon. Fields are mandatory unless the form is an audit log.
        Set<String> singleDims = getSingleDims();
        for (Dimension dimension : dimensionList) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(dimension.getName()));

            String dimensionNumber = dimension.getNumber();
            String f7key = all_f7_key_prefix + dimensionNumber.toLowerCase();
            dim_f7Key.put(f7key, dimensionNumber);

            f7Field.setKey(f7key);
            f7Field.setLabelDirection("v");
            f7Field.setShowTitle(false);
            TextField textField = new TextField();

            textField.setId(f7key);
            textField.setKey(f7key);
            textField.setEditStyle(1);
            if(singleDims.contains(dimensionNumber)) {
                textField.setTextBtnIcon("kdfont kdfont-f");
            }
            if (!isAuditLog()) {
                textField.setMustInput(true);
            }
            f7Field.setShowTitle(true);
            f7Field.setField(textField);
            f7Field.setFieldTextAlign("center");
            f7Field.setAlignSelf("center");
            f7Field.setTextAlign("left");

            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("10px");
            margin.setTop("20px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            // Subclass hook that runs after the default margins are set, so it can override them.
            customStyle(f7Field);
            // 改变时执行
            f7Field.setFireUpdEvt(true);
            pageViewPanel.getItems().add(f7Field);
            // Registers the click listener for each generated key.
            this.addClickListeners(new String[] {f7key});
        }
    }

    /**
     * 定制窗口中f7的样式
     * @param f7Field
     */
    protected void customStyle(EntryFieldAp f7Field){

    }


    /**
     * 注册动态的属性，维度实体组件
     *
     * @param newMainType
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // Adds one TextProp for each mapped key; with an empty mapping, nothing is registered.
        Set<String> keys = getDimMapping().keySet();
        for (String key : keys) {
            TextProp fieldprop = new TextProp();
            fieldprop.setName(key);

            fieldprop.setDbIgnore(false);

            newMainType.registerSimpleProperty(fieldprop);
        }
    }

    private void cacheF7MappingKey() {
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // Stores null instead of a serialized map when the mapping is empty.
        pageCache.put(F7_MAPPING_CACHE, dim_f7Key != null && dim_f7Key.size() != 0 ? ObjectSerialUtil.toByteSerialized(this.dim_f7Key) : null);
    }

    /**
     * 获取页面f7标识和维度编码的关系
     */
    public Map<String, String> getDimMapping() {
        // Restores lazily: the page cache first, then the "f7_mapping_key" parameter. If neither
        // has a value, the map stays empty, and the lookup is tried again on the next call.
        if (MapUtils.isEmpty(dim_f7Key)) {
            String f7serial = this.getPageCache().get(F7_MAPPING_CACHE);
            if (f7serial == null) {
                f7serial = (String)this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
            }

            this.dim_f7Key = new HashMap(16);
            if (StringUtils.isNotEmpty(f7serial)) {
                this.dim_f7Key = ObjectSerialUtil.deSerializedBytes(f7serial);
            }
        }

        return this.dim_f7Key;
    }

    public Long getDataSetId() {
        // The parameter is parsed through its string form, so Long and String values both work. A
        // non-numeric value throws NumberFormatException, and a missing one gives 0.
        if (getView().getFormShowParameter().getCustomParams().get("dataset") != null) {
            return Long.valueOf("" + getView().getFormShowParameter().getCustomParams().get("dataset"));
        }
        return 0L;
    }

    public Long getModelId() {
        if (getView().getFormShowParameter().getCustomParams().get("model") != null) {
            // The "model" parameter must already be a Long; a missing one gives 0.
            return (Long) getView().getFormShowParameter().getCustomParams().get("model");
        }
        return 0L;
    }

    /**
     * 设置默认的维度成员，和默认维度不可修改
     */
    public void setMemberFromParam() {
        // "custom_member" maps dimension number to member number. Each member the subclass finds
        // fills the cache with a single id and number, and the field shows its name. A parameter
        // that is not a map only shows a tip.
        Object membersObj = getView().getFormShowParameter().getCustomParams().get("custom_member");
        List<String> enableFalse = (List<String>) getView().getFormShowParameter().getCustomParam("enable_false");
        if (membersObj == null) {
            return;
        }
        if(!(membersObj instanceof Map)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员参数错误。","OlapDataLogDimPlugin_0","epm-epbs-formplugin"));
            return ;
        }
        Map<String, String> memberMap = (Map<String, String>)membersObj;
        Map<String, String> dimMapping = getDimMapping();
        dimMapping.forEach((f7key, dimNumber) -> {
            Member member = getMemberByNumber(dimNumber, memberMap.get(dimNumber));
            if (member != null) {
                cacheMemberIds(f7key, Collections.singletonList(member.getId()));
                cacheMemberNumbers(f7key, Collections.singletonList(member.getNumber()));
                getModel().setValue(f7key, member.getName());
                //需要失效的控件
                if (null != enableFalse && enableFalse.contains(f7key.replace(all_f7_key_prefix, ""))) {
                    getView().setEnable(false, new String[]{f7key});
                }
                getView().updateView(f7key);
            }
        });
    }

    abstract protected Member getMemberByNumber(String dimNumber, String memberNumber);

    public EpbsOperationResult<Map<String, Object>> receiveMessage(IContext<String> context) {
        String opKey = context.getOpKey();
        // On reset, selections are cleared before the reply is built.
        if(opKey.equals("baritemreset")) {
            clearDimSelect();
        }
        Map<String, Object> data = new HashMap<>(16);
        String queryType = context.getData();
        // A null query returns all three items, and a known name returns just that item. Any other
        // name returns an empty map, still marked as success.
        if(null == queryType) {
            data.put("memberMap", getMemberMap());
            data.put("cubeNumber", getCubeNumber());
            data.put("dimensionList", getDimensionList());
        } else if("memberMap".equals(queryType)) {
            data.put("memberMap", getMemberMap());
        } else if("cubeNumber".equals(queryType)) {
            data.put("cubeNumber", getCubeNumber());
        } else if("dimensionList".equals(queryType)) {
            data.put("dimensionList", getDimensionList());
        }
        return new EpbsOperationResult<>(true, "success", data);
    }

    private void showList() {
        Map<String, Object> data = Maps.newHashMap();
        data.put("dimensionList", getDimensionList());
        data.put("olapoptype_appnum", getAppType());
        // Member map and cube number are sent only when preset members were passed in.
        if (getView().getFormShowParameter().getCustomParams().containsKey("custom_member")) {
            data.put("memberMap", getMemberMap());
            data.put("cubeNumber", getCubeNumber());
        }

        sendMessage(getView().getParentView().getEntityId(), new EpbsContext<>("init_list", data));
    }

    /**
     * Walks every field of the form entity, including the dynamic ones, and clears the value and
     * cache of each prefixed key.
     */
    private void clearDimSelect() {
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType formEntityType = allEntities.get(this.getView().getEntityId());
        Map<String, IDataEntityProperty> fieldsMap = formEntityType.getFields();
        fieldsMap.forEach((key, v) -> {
            if (key.startsWith(all_f7_key_prefix)) {
                clearMemberCache(key);
                getModel().setValue(key, null);
            }
        });
    }


    /**
     * 是否审计日志（type参数为1）
     */
    private boolean isAuditLog() {
        // The form counts as an audit log only when the "type" parameter is the string "1".
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        return Objects.equals("1", type);
    }

    protected AppTypeEnum getAppType() {
        return ModelUtil.getAppType(this.getModelId());
    }
}
