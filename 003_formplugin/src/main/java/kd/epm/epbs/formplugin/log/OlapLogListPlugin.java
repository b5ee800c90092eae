/*
 * Shows OLAP operation logs for a cube in an entry grid whose columns are built at runtime, in one
 * of two modes chosen by the "type" custom parameter: audit records or multidimensional trace
 * records. The same column list and dimension list drive the client grid metadata
 * (loadCustomControlMetas), the entity properties (getEntityType) and the runtime controls
 * (initialize), so all three must see the same parameters. Queries come from afterCreateNewData or
 * from receiveMessage operation keys. The last query condition is cached as JSON in the page
 * cache, and refresh compares against it. The cube number is cached too, because hyperlink clicks
 * on trace rows need it.
 */
package kd.epm.epbs.formplugin.log;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.audit.AuditLogBill;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.epm.epbs.business.log.trace.TraceOpLogHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 操作日志列表
 */
public class OlapLogListPlugin extends AbstractFormPlugin implements IConsumerService<Map<String,Object>,Map<String,Object>>, HyperLinkClickListener {
    protected static final Log log = LogFactory.getLog(OlapLogListPlugin.class);

    /**
     * Key of the entry grid. It is used as the control id, as the entry entity name, and as the
     * prefix of the generated EntryAp key.
     */
    private final static String ENTRYENTITY = "entryentity";
    private static final int DEFAULT_PAGE = 1;
    /**
     * Page cache key holding the JSON of the last executed AuditLogQueryParam; refresh needs it
     * and reset removes it.
     */
    private static final String KEY_LAST_TIMEQUERYPARAM = "lastTimeQueryParam";
    private final static String NEXTTOKEN = "nextToken";

    /**
     * Column keys serve as field keys, control keys and entry property names at once, so rows are
     * filled with setValue/set using these same strings.
     */
    private final static String COL_EVENTID = "eventid";
    private final static String COL_IPFIELD = "ipfield";
    private final static String COL_OPUSER = "opuser";
    private final static String COL_OPTYPE = "transaction";
    private final static String COL_OPTIME = "optime";
    private final static String COL_AMOUNT = "amount";
    private final static String COL_OPTARGET = "optargetinfo";
    private final static String COL_TRACEID = "traceid";
    private final static String COL_TRANSACTIONID = "transactionid";

    /**
     * Each tuple holds a column key, its caption and a control class; the class picks the property
     * and field type, and Container marks the place where one column per dimension is expanded.
     */
    private static final List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> ColumnListAudit;
    private static final List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> ColumnListTrace;
    static {
        // Columns used when isAuditLog is true.
        ColumnListAudit = Lists.newArrayList(
                new ThreeTuple<>(COL_EVENTID, new MultiLangEnumBridge("事件ID", "OlapLogListPlugin_1", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>(COL_OPUSER, new MultiLangEnumBridge("用户", "OlapLogListPlugin_2", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>(COL_IPFIELD, new MultiLangEnumBridge("IP地址", "OlapLogListPlugin_3", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>(COL_OPTYPE, new MultiLangEnumBridge("操作", "OlapLogListPlugin_4", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>(COL_OPTIME, new MultiLangEnumBridge("操作时间", "OlapLogListPlugin_5", "epm-epbs-formplugin"), DateTimeEdit.class)
                , new ThreeTuple<>(COL_AMOUNT, new MultiLangEnumBridge("金额", "OlapLogListPlugin_6", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>("dimcomplex", new MultiLangEnumBridge("维度组合", "OlapLogListPlugin_7", "epm-epbs-formplugin"), Container.class)
        );

        // Columns used in trace mode; the trace id and transaction id columns become hyperlinks
        // that open a detail form.
        ColumnListTrace = Lists.newArrayList(
                new ThreeTuple<>(COL_OPUSER, new MultiLangEnumBridge("用户", "OlapLogListPlugin_2", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>(COL_OPTYPE, new MultiLangEnumBridge("操作", "OlapLogListPlugin_4", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>(COL_OPTARGET, new MultiLangEnumBridge("操作对象", "OlapLogListPlugin_8", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>(COL_OPTIME, new MultiLangEnumBridge("操作时间", "OlapLogListPlugin_5", "epm-epbs-formplugin"), DateTimeEdit.class)
                , new ThreeTuple<>(COL_AMOUNT, new MultiLangEnumBridge("值", "OlapLogListPlugin_9", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>("dimcomplex", new MultiLangEnumBridge("维度组合", "OlapLogListPlugin_7", "epm-epbs-formplugin"), Container.class)
                , new ThreeTuple<>(COL_TRACEID, new MultiLangEnumBridge("操作日志", "OlapLogListPlugin_10", "epm-epbs-formplugin"), TextEdit.class)
                , new ThreeTuple<>(COL_TRANSACTIONID, new MultiLangEnumBridge("多维指令", "OlapLogListPlugin_11", "epm-epbs-formplugin"), TextEdit.class)
        );

    }

    /**
     * Columns rendered as hyperlinks in createEntryAp and handled in hyperLinkClick.
     */
    private final static Set<String> OlapHyperlinkFields = Sets.newHashSet(COL_TRACEID, COL_TRANSACTIONID);

    @Override
    public void initialize() {
        super.initialize();
        // Adds the dynamically built column controls to the grid at initialization, so the grid
        // has its columns before any data is bound to it.
        beforeBindEntryGrid(ENTRYENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        // The grid forwards hyperlink clicks on the trace columns to hyperLinkClick.
        super.registerListener(e);
        ((EntryGrid)this.getControl(ENTRYENTITY)).addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid is read-only; rows are only written by code.
        this.getView().setEnable(Boolean.FALSE, ENTRYENTITY);
        // Runs a query at once when the form was opened with query parameters.
        queryByInit();
    }

    private Map<String,Object> getQueryParam(){
        // When no view is attached, this falls back to the parameter captured in
        // loadCustomControlMetas. With neither available it returns an empty map, which means
        // trace mode and no dimension columns.
        if(null!=this.getView()){
            return this.getView().getFormShowParameter().getCustomParams();
        }
        if(null!=formShowParameter){
            return formShowParameter.getCustomParams();
        }
        return Collections.emptyMap();
    }
    
    private void queryByInit(){
        // Only a caller that passes "memberMap" triggers an automatic query; otherwise the grid
        // stays empty until a toolbar message arrives.
        if(this.getView().getFormShowParameter().getCustomParams().containsKey("memberMap")){
            //反序列化维度、成员及开始时间参数后执行查询
            this.getView().getFormShowParameter().setCustomParam("dimensionList",getDimensionList());

            String seria = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
            this.getView().getFormShowParameter().setCustomParam("memberMap", StringUtils.isNotEmpty(seria)?ObjectSerialUtil.deSerializedBytes(seria):Collections.emptyMap());
            seria = (String) this.getView().getFormShowParameter().getCustomParam("startdatetime");
            // A missing start time defaults to the current moment.
            this.getView().getFormShowParameter().setCustomParam("startdatetime", StringUtils.isNotEmpty(seria)?ObjectSerialUtil.deSerializedBytes(seria):new Date());
            query(this.getView().getFormShowParameter().getCustomParams());
        }
    }

    /**
     * 显示日志查询
     * @param params
     */
    private void query(Map<String,Object> params){
        loadEntityData(false,params);
    }

    private void refresh(Map<String,Object> params){
        // A refresh makes sense only after a query has cached its condition; otherwise the user is
        // told to run a query first.
        if(getLastTimeQueryParam()==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择查询条件后点击显示日志。", "OlapLogListPlugin_12", "epm-epbs-formplugin", new Object[0]));
            return;
        }

        loadEntityData(true,params);
    }

    private void reset() {
        // Clears rows, redraws the view and forgets the cached condition, so a following refresh
        // is rejected until a new query runs.
        clearEntity();
        this.getView().updateView();
        this.getPageCache().remove(KEY_LAST_TIMEQUERYPARAM);
    }

    private void export(){
        // Export is delegated to the form's "export" button, so the button's own export behaviour
        // applies.
        Button button = this.getControl("export");
        button.click();
    }

    /**
     * 日志查询
     * @param isRefresh
     * @param params
     */
    private void loadEntityData(boolean isRefresh,Map<String,Object> params) {
        // Rows are cleared first, so any early return below leaves an empty grid with the
        // zero-count tip.
        clearEntity();
        //立方体编码
        String cubeNumber = (String) params.get("cubeNumber");
        // Cached for hyperLinkClick, which opens the detail form for this cube.
        this.getPageCache().put("cubeNumber", cubeNumber);

        //建模id
        Long modelId = (Long) params.get("model");
        //开始、结束时间
        Date startTime = (Date) params.get("startdatetime");
        Date endTime = (Date) params.get("enddatetime");
        //操作人id集合
        List<Long> userIdList = (List<Long>) params.get("users");
        //操作类型
        String transactiontype = (String) params.get("transactiontype");
        //维度成员
        Map<String, Set<String>> dimMemberMap = (Map<String, Set<String>>) params.get("memberMap");
        //维度
        List<Dimension> dimensionList = (List<Dimension>) params.get("dimensionList");
        //查询类型
        Map<String, String> opTypeMap = (Map<String, String>) params.get("opTypeList");

        IOlapLogListFunction function = getCustomFunction();

        // The query condition is built from the params map; users, transaction tag, members,
        // dimensions and the custom function are added below, and equality of this object decides
        // whether a refresh is allowed.
        AuditLogQueryParam queryParam = new AuditLogQueryParam(modelId,cubeNumber,startTime,endTime);
        if(CollectionUtils.isNotEmpty(userIdList)){
            // Copies the boxed ids into the primitive array the query parameter takes, so [1001L,
            // 1002L] becomes long[]{1001, 1002}.
            long[] userIds = new long[userIdList.size()];
            for(int i=0;i<userIdList.size();i++){
                userIds[i] = userIdList.get(i);
            }
            queryParam.setUserIds(userIds);
        }
        if(Objects.nonNull(transactiontype)){
            queryParam.setTransactionTag(transactiontype);
        }
        queryParam.setDimMemberMap(dimMemberMap);
        queryParam.setDimensionList(dimensionList);

        queryParam.setFunction(function);

        // On refresh the current condition must equal the cached one; if the user changed a filter
        // without running a new query, nothing is loaded and a tip is shown.
        if(isRefresh){
            AuditLogQueryParam lastTimeQueryParam = JSONUtils.parse(this.getLastTimeQueryParam(),AuditLogQueryParam.class);
            if(!queryParam.equals(lastTimeQueryParam)){
                this.getView().showTipNotification(ResManager.loadKDString("检测到查询条件已发生变化，请点击显示日志按钮显示数据。", "OlapLogListPlugin_13", "epm-epbs-formplugin", new Object[0]));
                return;
            }
        }

        // Cached only after the refresh check passes, so a rejected refresh keeps the earlier
        // condition.
        this.getPageCache().put(KEY_LAST_TIMEQUERYPARAM, JSONUtils.toString(queryParam));

        // Trace mode takes a separate path and never reaches the audit search below.
        if(!isAuditLog()){
            loadEntityDataByOlapData(params,queryParam);
            return;
        }

        // Only the audit search gets a default end time of now; trace queries use only the start
        // time.
        if(queryParam.getEndTime()==null){
            queryParam.setEndTime(new Date());
        }

        // Only the first page is fetched, with the size from the POlapLogPageSize setting; the tip
        // then reports the total against the listed count.
        Page<AuditLogBill> pageBill = OlapAuditServiceHelper.search(queryParam, DEFAULT_PAGE, getPageSize());
        putInPage(pageBill,opTypeMap);
        // A message on the page result replaces the success notification, while the rows already
        // put in the grid remain.
        if(StringUtils.isNotEmpty(pageBill.getMessage())){
            this.getView().showTipNotification(pageBill.getMessage());
        }else {
            showSuccess();
        }

    }

    private void putListtips(long total,long size){
        Label title = this.getControl("listtips");
        // With total 250 and size 100 the tip shows both numbers; with total 40 and size 40 it
        // shows only the total.
        if(total>size){
            title.setText(ResManager.loadResFormat("共%1条, 列出%2条", "OlapLogListPlugin_14", "epm-epbs-formplugin", new Object[]{total,size}));
        }else {
            title.setText(ResManager.loadResFormat("共%1条", "OlapLogListPlugin_15", "epm-epbs-formplugin", new Object[]{total}));
        }
    }

    /**
     * 将查询结果放入页面
     * @param pageBill 审计结果
     * @param operateTypeMap 操作类型集合
     */
    public void putInPage(Page<AuditLogBill> pageBill, Map<String, String> operateTypeMap){
        putListtips(pageBill.getTotal(), pageBill.getSize());

        IDataModel model = this.getModel();

        // Existing rows are removed again here, because putInPage is public and may be called
        // without clearEntity.
        model.deleteEntryData(ENTRYENTITY);
        model.getDataEntity(true);
        if(!pageBill.getRecords().isEmpty()){
            model.beginInit();
            // Rows are created in one batch inside beginInit/endInit, so row creation does not
            // fire per-row change handling.
            model.batchCreateNewEntryRow(ENTRYENTITY, pageBill.getRecords().size());
            model.endInit();
            DynamicObjectCollection entryRows = model.getEntryEntity(ENTRYENTITY);

            // Row i is filled from record i; the counts match because the rows were created from
            // the record list size.
            for (int i=0;i<entryRows.size();i++){
                DynamicObject entity = entryRows.get(i);

                AuditLogBill auditLogBill = pageBill.getRecords().get(i);

                entity.set(COL_EVENTID, auditLogBill.getEventId());
                entity.set(COL_OPUSER, auditLogBill.getUserDy());
                entity.set(COL_IPFIELD, auditLogBill.getIp());
                // The operate type code is shown through the caller's code-to-name map; a code
                // missing from the map leaves the cell null.
                if(auditLogBill.getOperateType()!= null){
                    entity.set(COL_OPTYPE, operateTypeMap.get(auditLogBill.getOperateType()));
                }
                entity.set(COL_OPTIME,auditLogBill.getOperateTime());
                entity.set(COL_AMOUNT,auditLogBill.getNewValue());

                // Each key is used directly as a property name, so it must match a dimension
                // property registered in registDynamicProps, or set will not find the property.
                Map<String, String> dimMemberToDojMap = auditLogBill.getDimMemberToDojMap();
                for (Map.Entry<String, String> entry : dimMemberToDojMap.entrySet()) {
                    entity.set(entry.getKey(), entry.getValue());
                }

            }
            this.getView().updateView(ENTRYENTITY);

        }
    }

    private void clearEntity(){
        //清除dynamicObject的值
        int entryRowCount =this.getModel().getEntryRowCount(ENTRYENTITY);
        if(entryRowCount>0){
            this.getModel().deleteEntryData(ENTRYENTITY);
        }

        Label title = this.getControl("listtips");
        // The tip is reset to a count of zero, and a successful load overwrites it later.
        title.setText(ResManager.loadResFormat("共%1条", "OlapLogListPlugin_15", "epm-epbs-formplugin", new Object[]{0}));
    }

    private String getLastTimeQueryParam(){
        return this.getPageCache().get(KEY_LAST_TIMEQUERYPARAM);
    }

    /**
     * Parameter captured during metadata loading; getQueryParam uses it when no view is available.
     */
    private FormShowParameter formShowParameter = null;

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Kept before the columns are built, because createEntryAp reads the type and dimension
        // list through getQueryParam.
        this.formShowParameter = (FormShowParameter)e.getSource();
        e.getItems().add(this.getCustomEntryEntity(ENTRYENTITY));
    }


    private Map<String, Object> getCustomEntryEntity(String entryId) {
        // Only the id and the generated "columns" are sent, which redefines the grid's columns on
        // the client.
        Map<String, Object> mapEntry = new HashMap(16);
        EntryAp entryAp = this.createEntryAp(entryId);
        mapEntry.put("id", entryId);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        return mapEntry;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is cloned, so dynamic properties are added to a copy and the
        // shared type stays unchanged.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try{
            newMainType = (MainEntityType)oldMainType.clone();
        }catch (CloneNotSupportedException exp){
            // Clone failure is rethrown unchecked with an empty error code, because this event
            // gives no other way to report it.
            throw new KDException(exp,new ErrorCode("",exp.getMessage()));
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 根据实体名称 构造一个实体属性
     * @param propName 属性名
     * @param clazz 属性类型
     * @return  具体属性类型的实体
     */
    private <T extends FieldProp> T getFieldProp(String propName, Class<T> clazz){
        T prop = null;
        try{
            // Needs a public no-argument constructor on the property class; any failure is logged
            // and rethrown as a business exception.
            prop = clazz.newInstance();
        }catch (Exception e){
            log.error("getFieldProp newInstance error",e);
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
        prop.setName(propName);
        prop.setAlias("");
        // These properties are not stored in the database; they only hold display values.
        prop.setDbIgnore(true);
        prop.setDefValue(null);
        // Marked exportable so the export button writes these columns.
        prop.setFeatures(FeatureOption.Exportable.getValue());
        return prop;
    }

    /**
     * 将动态属性注册到实体类型中
     * @param newMainType 实体
     */
    protected void registDynamicProps(MainEntityType newMainType) {
        // Properties are added to the entry entity, one for each column in the active list.
        EntryType entryType = (EntryType)newMainType.getAllEntities().get(ENTRYENTITY);

        List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> columnList = getColumnList();
        List<Dimension> dims = getDimensionList();

        for (ThreeTuple<String, MultiLangEnumBridge, Class<?>> field : columnList) {
            String fieldKey = field.item1;

            if(field.item3==TextEdit.class){
                entryType.registerSimpleProperty(getFieldProp(fieldKey, TextProp.class));
            }
            else if(field.item3==DateTimeEdit.class){
                entryType.registerSimpleProperty(getFieldProp(fieldKey, DateTimeProp.class));
            }
            else if(field.item3==Container.class){
                // A Container column expands into one text property per dimension, keyed by the
                // lowercased dimension number, so "Entity" becomes "entity".
                if(CollectionUtils.isNotEmpty(dims)){
                    for (Dimension dim : dims) {
                        String dimNumber = dim.getNumber().toLowerCase(Locale.ROOT);
                        entryType.registerSimpleProperty(getFieldProp(dimNumber, TextProp.class));
                    }
                }
            }

        }
        // The entry display name also depends on the mode, so it is set here together with the
        // properties.
        modifyExportFileName(newMainType);
    }

    /**
     * 生成entity实体
     * @param entryId entity所在容器id
     * @return entity实体控件
     */
    private EntryAp createEntryAp(String entryId) {
        EntryAp entryAp = new EntryAp();
        // The grid's control key becomes "entryentityap" for ENTRYENTITY.
        entryAp.setKey(entryId + "ap");
        entryAp.setShowSeq(true);
        List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> columnList = getColumnList();
        List<Dimension> dims = getDimensionList();

        for(ThreeTuple<String, MultiLangEnumBridge, Class<?>> head : columnList){
            String fieldKey = head.item1;
            // Starts as a plain field control; the Container case swaps it for a group holding the
            // dimension columns.
            ControlAp<?> o = new EntryFieldAp();

            if(head.item3==TextEdit.class){
                TextField field = new TextField();
                field.setKey(fieldKey);
                field.setDefValue(null);
                ((EntryFieldAp)o).setField(field);
                // Only trace-mode columns are in the hyperlink set; the audit list contains
                // neither key.
                if(OlapHyperlinkFields.contains(fieldKey)){
                    ((FieldAp)o).setHyperlink(true);
                }
            }
            else if(head.item3==DateTimeEdit.class){
                DateTimeField field = new DateTimeField();
                field.setKey(fieldKey);
                field.setDefValue(null);
                ((EntryFieldAp)o).setField(field);
            }
            else if(head.item3==Container.class){
                // The dimension columns are grouped under one header carrying the "dimcomplex"
                // caption; each child's key and field match the lowercased property registered in
                // registDynamicProps.
                o = new EntryFieldGroupAp();
                if(CollectionUtils.isNotEmpty(dims)){
                    for (Dimension dim : dims) {
                        String dimNumber = dim.getNumber().toLowerCase(Locale.ROOT);
                        EntryFieldAp ap = new EntryFieldAp();
                        ap.setId(dimNumber);
                        ap.setKey(dimNumber);
                        ap.setName(new LocaleString(dim.getName()));

                        TextField field = new TextField();
                        field.setKey(dimNumber);
                        field.setDefValue(null);
                        ap.setField(field);

                        ((EntryFieldGroupAp) o).getItems().add(ap);

                    }
                }
            }
            // Id, key and caption are set after the branches, so they apply to both plain fields
            // and the group.
            o.setId(fieldKey);
            o.setKey(fieldKey);
            o.setName(new LocaleString(head.item2.loadKDString()));

            entryAp.getItems().add(o);
        }

        return entryAp;
    }

    /**
     * 将动态生成的列控件绑定到单据体表格
     * @param entryId entity所在容器id
     */
    private void beforeBindEntryGrid(String entryId) {
        EntryAp entryAp = this.createEntryAp(entryId);
        IFormView formView = this.getView();
        EntryGrid entryGrid = formView.getControl(entryId);
        // Builds the runtime controls from the same metadata sent to the client, so runtime
        // columns match the client columns.
        List<Control> fieldEdits = ((Container)entryAp.buildRuntimeControl()).getItems();

        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(formView);
            entryGrid.getItems().add(fieldEdit);
            // The children of a group are also added to the grid directly, so each dimension
            // column is a grid item the view can bind values to.
            if(fieldEdit instanceof Container){
                List<Control> listCol = ((Container)fieldEdit).getItems();
                for (Control col : listCol) {
                    col.setView(formView);
                    entryGrid.getItems().add(col);
                }
            }

        }

    }

    /**
     * 接收消息 直接方法调用
     *
     * @param context
     * @return
     */
    @Override
    public EpbsOperationResult<Map<String, Object>> receiveMessage(IContext<Map<String, Object>> context) {
        // Toolbar actions arrive as messages with an operation key; an unknown key does nothing,
        // and the result reports success in every case.
        String opKey = context.getOpKey();
        Map<String,Object> params = context.getData();
        switch (opKey){
            case "baritemshowlog":
                query(params);
                break;
            case "baritemrefresh":
                refresh(params);
                break;
            case "baritemreset":
                reset();
                break;
            case "exportentry":
                export();
                break;
        }
        return new EpbsOperationResult<>(true, "success", null);
    }

    /**
     * 获取查询类型
     * @return 是否是审计查询类型
     */
    private boolean isAuditLog(){
            // Only the string "1" selects audit mode; a missing or different value selects trace
            // mode.
            String type = (String) getQueryParam().get("type");
            return Objects.equals("1",type);
    }

    /**
     * 获取查询类型对应的列表字段
     * @return 审计/多维跟踪列表字段
     */
    private List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> getColumnList(){
        // The mode is read from the parameters on each call, and the column list follows it.
        return isAuditLog()?ColumnListAudit:ColumnListTrace;
    }

    /**
     * 维度信息
     * @return 维度列表
     */
    private List<Dimension> getDimensionList(){
        // Expects the list in serialized string form; a missing or empty value gives no dimension
        // columns.
        String seria = (String) getQueryParam().get("dimensionList");
        if(StringUtils.isNotEmpty(seria)){
            return ObjectSerialUtil.deSerializedBytes(seria);
        }
        return Collections.emptyList();
    }
    /**
     * 立方体编码
     * @return 立方体编码
     */
    private String getCubeNumber(){
        // Null until loadEntityData has run once.
        return this.getPageCache().get("cubeNumber");
    }

    /**
     * 超链接处理
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the trace id and transaction id columns open a form; other hyperlink clicks are
        // ignored.
        String col = event.getFieldName();
        if(OlapHyperlinkFields.contains(col)){
            Long modelId = (Long) getQueryParam().get("model");
            // The cell holds the hex trace id or the transaction id written in
            // loadEntityDataByOlapData.
            String value = (String)this.getModel().getValue(col,event.getRowIndex());
            FormShowParameter formparam = new FormShowParameter();
            formparam.setFormId("epbs_olap_log_msg");
            formparam.setParentPageId(this.getView().getPageId());
            formparam.getOpenStyle().setShowType(ShowType.Modal);
            formparam.setCustomParam("cubeNumber", getCubeNumber());
            formparam.setCustomParam("KEY_MODEL_ID", modelId);
            // The clicked column key is the parameter name, so the detail form can tell a trace id
            // from a transaction id.
            formparam.setCustomParam(col, value);
            // The caption comes from the clicked column's heading, or is empty when the key is not
            // in the active list.
            ThreeTuple<String, MultiLangEnumBridge, Class<?>> column = getColumnList().stream().filter(e->Objects.equals(col,e.item1)).findFirst().orElseGet(()->null);
            formparam.setCaption(null!=column?column.item2.loadKDString():"");
            // The detail form's plugin comes from the configuration of the app that owns the
            // model.
            formparam.addCustPlugin(ConfigurationContext.INSTANCE.loadProp(ModelUtil.getAppType(modelId).getAppNum(), AppConfigPropEnum.OLAP_LOG_TRACEMSG_PLUGIN));

            this.getView().showForm(formparam);
        }
    }

    /**
     * 处理olap返回的日志信息
     * @param params 查询参数
     */
    private void loadEntityDataByOlapData(Map<String, Object> params,AuditLogQueryParam queryParam) {
        //建模id
        Long modelId = queryParam.getModelId();
        //开始时间
        Date startTime = queryParam.getStartTime();
        //操作人id集合
        List<Long> userIdList = Lists.newArrayList();
        // The primitive user ids are boxed back into a list for fillTracemsg.
        if(null!=queryParam.getUserIds()){
            for(long user:queryParam.getUserIds()){
                userIdList.add(user);
            }
        }
        //操作类型
        String transactiontype = queryParam.getTransactionTag();
        //维度成员
        Map<String, List<String>> dimMemberMap = queryParam.getDimMemberMap().entrySet().stream().collect(Collectors.toMap(e1->e1.getKey(),e1->e1.getValue().stream().collect(Collectors.toList())));
        //维度
        List<Dimension> dimensionList = queryParam.getDimensionList();
        //查询类型
        Map<String, String> opTypeMap = (Map<String, String>) params.get("opTypeList");
        //操作目标对象
        Map<String, String> opTargetList = getOpTargetList();

        IOlapLogListFunction function = queryParam.getFunction();

        // Each trace query uses the page size from the POlapLogSize setting, which is separate
        // from the audit page size.
        int pageSize = ParamSettingServiceHelper.getInt(0L,"POlapLogSize");
        List<TransactionTraceInfo> allList = Lists.newArrayList();

        boolean isError = false;
        String nextToken = "";

        // Each group maps a dimension number to one member number, and each group gets its own
        // trace query below.
        List<Map<String, String>> dimMemberGroups = OlapLogHelper.cartesianDimMember(dimMemberMap);
        int groupIndex = 0;
        for(Map<String, String> group: dimMemberGroups){
            //按维度成员组合查询多维日志轨迹
            OlapTraceResult res = OlapOpLogHelper.queryTransactionTraceInfo(modelId, queryParam.getCubeNumber(), group, DateTimeUtils.format(startTime), pageSize,nextToken);
            // The view is handed to the helper along with the result; on error the method stops,
            // leaving the grid cleared.
            isError = OlapOpLogHelper.queryTraceError(res, this.getView());
            if(isError){
                return;
            }
            if(CollectionUtils.isNotEmpty(res.getInfoList())){
                for(TransactionTraceInfo e:res.getInfoList()){
                    // Each record is tagged with the index of its group, so its dimension columns
                    // can be filled later from dimMemberGroups.
                    e.setGroupIndex(groupIndex);
                }
                allList.addAll(res.getInfoList());
            }
            groupIndex++;
        }

        if(CollectionUtils.isEmpty(allList)){
            showSuccess();
            return;
        }
        //补充操作日志信息
        TraceOpLogHelper.fillTracemsg(allList,userIdList,transactiontype);

        if(CollectionUtils.isEmpty(allList)){
            showSuccess();
            return;
        }

        // For each dimension, the member objects are looked up once and keyed by member number, so
        // rows below are filled without a lookup per row.
        Map<String, Map<String, DynamicObject>> dimMemberDynMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
        for(Dimension dim:dimensionList){
            //维度成员编码集合
            Set<String> memberNums = dimMemberMap.get(dim.getNumber()).stream().map(e -> null!=function?function.dealMemberNumber(dim.getNumber(),e):e).collect(Collectors.toSet());

            dimMemberDynMap.put(dim.getNumber(), ModelUtil.getDimMemberDyn(modelId,dim,memberNums));
        }

        // Starts at the current row count, which is zero after clearEntity, so new rows are filled
        // from the first one.
        int index = this.getModel().getEntryRowCount(ENTRYENTITY);
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY,allList.size());
        this.getModel().endInit();
        for(TransactionTraceInfo tti:allList){
            this.getModel().setValue(COL_OPUSER, tti.getOpLog().getUsername(), index);
            this.getModel().setValue(COL_OPTIME, tti.getTime(), index);
            this.getModel().setValue(COL_AMOUNT, tti.getValue(), index);
            this.getModel().setValue(COL_OPTYPE, opTypeMap.get(tti.getOpLog().getOptype()), index);
            String optarget = getOpTargetDesc(opTargetList,tti.getOpLog().getOptarget());
            // With description "Cube" and target number "C01" the cell shows "Cube:C01"; a null
            // number gives "Cube:", and an empty description gives an empty cell.
            this.getModel().setValue(COL_OPTARGET, StringUtils.isNotEmpty(optarget)?Joiner.on(":").join(optarget,(null!=tti.getOpLog().getOptargetnum())?tti.getOpLog().getOptargetnum():""):"", index);
            // The numeric trace id is shown as hex; the hyperlink passes that string on to the
            // detail form.
            this.getModel().setValue(COL_TRACEID, (null!=tti.getTraceId())? TraceIdUtil.idToHex(tti.getTraceId()):"", index);
            this.getModel().setValue(COL_TRANSACTIONID, tti.getTransactionId(), index);
            for(Map.Entry<String,String> entry:dimMemberGroups.get(tti.getGroupIndex()).entrySet()){
                String memberNumber = null!=function?function.dealMemberNumber(entry.getKey(),entry.getValue()):entry.getValue();
                DynamicObject member = dimMemberDynMap.get(entry.getKey()).get(memberNumber);
                // Written to the lowercased dimension key, which is the property name registered
                // for that dimension.
                this.getModel().setValue(entry.getKey().toLowerCase(Locale.ROOT), ModelUtil.getMemberInfoStr(memberNumber,member), index);
            }
            index++;
        }
        this.getView().updateView(ENTRYENTITY);
        // Every matching record is listed, so total and size are equal and the tip shows only the
        // count.
        putListtips(allList.size(), allList.size());

        showSuccess();
    }

    private void showSuccess(){
        this.getView().showSuccessNotification(ResManager.loadKDString("查询成功。", "OlapLogListPlugin_17", "epm-epbs-formplugin", new Object[0]));
    }

    /**
     * 修改导出文件名
     */
    private void modifyExportFileName(MainEntityType newMainType){
        // The entry display name is set by mode: audit logs or multidimensional data change logs.
        String exportFileName = "";
        if(isAuditLog()){
            exportFileName = ResManager.loadKDString("审计日志", "OlapLogListPlugin_18", "epm-epbs-formplugin", new Object[0]) ;
        } else{
            exportFileName = ResManager.loadKDString("多维数据变动日志", "OlapLogListPlugin_19", "epm-epbs-formplugin", new Object[0]) ;
        }

        newMainType.getProperty(ENTRYENTITY).getDisplayName().setLocaleValue(exportFileName);
    }
    /**
     * 每页数据条数
     * @return 每页数据条数
     */
    private int getPageSize(){
        // Page size for audit searches, read from the POlapLogPageSize setting.
        return ParamSettingServiceHelper.getInt(0L,"POlapLogPageSize");
    }
    /**
     * 获取操作对象类型
     */
    protected Map<String, String> getOpTargetList(){
        // Extension point mapping operation target codes to descriptions; the empty default shows
        // raw codes.
        return Collections.emptyMap();
    }
    protected String getOpTargetDesc(Map<String, String> opTargetList,String optarget){
        String optargetDesc = (null!=opTargetList)?opTargetList.get(optarget) : null;
        // Falls back to the raw code: with a map lacking "cube", "cube" is returned unchanged.
        return StringUtils.isNotEmpty(optargetDesc)?optargetDesc:optarget;
    }
    /**
     * 获取自定义函数
     */
    protected IOlapLogListFunction getCustomFunction(){
        // Extension point for member number rewriting; with the default null, member numbers are
        // used as they are.
        return null;
    }
}
