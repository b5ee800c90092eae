/*
 * Drives the data source list. The add button opens the edit form as a modal dialog and refreshes
 * the list when it closes. The delete button removes a single selected data source after checking
 * a specific permission and confirming that no model refers to it. The refresh button reloads the
 * list and clears cached connections for all data sources. When references block a delete, the
 * referencing models are serialized and shown in a modal tip form, and clicking a list hyperlink
 * writes a view entry to the operation log.
 */
package kd.epm.epbs.formplugin.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.IPermItemCheckListener;

public class DataSourceListPlugin extends AbstractListPlugin implements ClickListener, IPermItemCheckListener {
    /**
     * Action id shared by the close callback set in openform and the check in closedCallBack; the
     * two must match for the list to refresh after an add.
     */
    private static final String refreshAdd = "refreshadd";
    private static final String CMAPPID = "11H66HLOX4IC";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_add":
                openform();
                break;
            case "btn_del":
                // The current user needs this specific permission item on this app for the entity;
                // without it nothing is loaded or deleted.
                boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), CMAPPID,
                    "epbs_datasource", "4715e1f1000000ac");
                if (!hasPermission) {
                    getView().showTipNotification(ResManager.loadKDString("您没有删除数据源的操作权限。", "DataSourceListPlugin_0", "epm-epbs-formplugin", new Object[0]));
                    return;
                }
                BillList billlist = this.getControl("billlistap");
                Object[] selectedIds = billlist.getSelectedRows().getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedIds);
                DynamicObject[] dataSources = BusinessDataServiceHelper.load("epbs_datasource", "number,name", new QFilter[] {qFilter});
                // Exactly one row must be selected. With none, or with two or more (for example
                // two selected ids), the tip is shown and the handler stops before any reference
                // check or delete.
                if (selectedIds == null || selectedIds.length == 0 || selectedIds.length > 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条记录,且只能选择一条记录。", "DataSourceListPlugin_1", "epm-epbs-formplugin", new Object[0]));
                    return;
                }
                // getQuote lists the models whose datasource field holds this id. A non-empty list
                // blocks the delete, and its size fills the count in the message; three
                // referencing models give the number 3.
                Collection list = getQuote(selectedIds[0]);

                if (!CollectionUtils.isEmpty(list)) {
                    String tip = String.format(ResManager.loadKDString("数据源被%s个体系引用，不能删除！", "DataSourceListPlugin_2", "epm-epbs-formplugin", new Object[0]), list.size());
                    openUnDelReason(tip, list);
                    return;
                }

                // Delete, cache clearing and logging run only after both checks pass. The log uses
                // the number and name loaded before the delete, since the rows are gone
                // afterwards.
                BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("epbs_datasource"), selectedIds);
                DataConnectCacheUtil.clearDataSourceCache(Arrays.asList(selectedIds));
                for (DynamicObject dataSource : dataSources) {
                    Object number = dataSource.get("number");
                    Object name = dataSource.get("name");
                    String opDescription = String.format(ResManager.loadKDString("%1$s %2$s，删除成功", "DataSourceListPlugin_3", "epm-epbs-formplugin", new Object[0]), number, name);
                    OperationLogUtil.writeLog("epbs_datasource", OperationTypeEnum.DELETE.getName(), opDescription);

                }
                refreshList();
                break;
            case "btn_refresh":
                refreshList();
                // Cache entries are cleared for every stored data source id, not only for the
                // selected rows.
                clearDataSourceCache();
                break;
        }
    }

    private void openUnDelReason(String msg, Collection list) {
        // The collection is serialized to a string so it can travel as a custom parameter. The tip
        // form reads it back under the same collection key, together with title.
        String quoteSerial = ObjectSerialUtil.toByteSerialized(list);

        FormShowParameter parameter = new FormShowParameter();

        parameter.setFormId("ebps_entrygridtip");
        parameter.setCaption(ResManager.loadKDString("数据源配置列表删除提示", "DataSourceListPlugin_4", "epm-epbs-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", msg);
        parameter.setCustomParam("collection", quoteSerial);
        this.getView().showForm(parameter);
    }

    private void openform() {
        BaseShowParameter showparameter = new BaseShowParameter();
        showparameter.setStatus(OperationStatus.ADDNEW);
        showparameter.setCaption(ResManager.loadKDString("数据源", "DataSourceListPlugin_5", "epm-epbs-formplugin", new Object[0]));
        showparameter.setFormId("epbs_datasource");
        showparameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack clo = new CloseCallBack(this, refreshAdd);
        showparameter.setCloseCallBack(clo);

        //打开新增页面
        this.getView().showForm(showparameter);

    }

    private void clearDataSourceCache() {
        // A query with a null filter returns every row of the entity, and the id of each row goes
        // into the list whose cache entries are cleared.
        DataConnectCacheUtil.clearDataSourceCache(QueryServiceHelper.query("epbs_datasource", "id", null).stream().map(row -> row.get("id")).collect(Collectors.toList()));
    }

    private void refreshList() {
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
        // Selection is cleared after the refresh so rows selected before it are not kept.
        billlist.clearSelection();
    }

    /**
     * 判断数据源是否被引用
     */
    private Collection getQuote(Object dataSourceId) {
        QFilter qfs = new QFilter("datasource", "=", dataSourceId);
        // The result is whatever collection ModelListHelper builds for models matching the
        // datasource filter. Its rows are later shown by the tip form, which reads their
        // shownumber, name and appnum fields.
        return ModelListHelper.getModelList(Collections.singletonList(qfs), null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (refreshAdd.equals(e.getActionId())) {
            refreshList();
        }
    }

    // 点击列表超链接后记录查看日志
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HashMap<String, ArrayList<Object>> map = null;
        // An exception while loading the clicked row or writing the log is caught and dropped, so
        // the click ends without a log entry.
        try {
            map = getlogMessageMap(args);
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<Object> value = iterator.next().getValue();
                // Each map value holds the number at index 0 and the name at index 1, the order in
                // which getlogMessageMap adds them.
                String number = (String) value.get(0);
                String name = (String) value.get(1);
                String opName = ResManager.loadKDString("查看", "DataSourceListPlugin_6", "epm-epbs-formplugin", new Object[0]);
                String opDescription =
                    String.format(ResManager.loadKDString("%1$s %2$s，查看成功", "DataSourceListPlugin_7", "epm-epbs-formplugin", new Object[0]), number,
                        name);
                OperationLogUtil.writeLog("epbs_datasource", opName, opDescription);
            }
        } catch (Exception e) {

        }

    }

    private HashMap<String, ArrayList<Object>> getlogMessageMap(HyperLinkClickArgs args) {
        // The map is keyed by primary key text and holds the clicked record, whatever rows are
        // selected.
        BillList billlistap = this.getView().getControl("billlistap");
        Object clickedId = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        // The clicked row is loaded by its primary key with the list's entity type, so the map has
        // at most one entry.
        DynamicObject[] clickedRows = BusinessDataServiceHelper.load(new Object[] {clickedId}, billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        for (DynamicObject dynamicObject : clickedRows) {
            ArrayList<Object> list = new ArrayList<>();
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }

}
