/*
 * Shows preset parameters (epbs_preset_param) in a list beside a tree of parameter nodes
 * (epbs_paramsettree), with a tab choosing model-bound, non-model or common parameters and a model
 * field choosing the current model. initialize registers this plugin for tree clicks, tab switches
 * and list data provider creation. afterCreateNewData picks a default model and calls
 * initLeftTree, which builds the tree from the nodes that parameters actually use and stores its
 * node ids in the nodeIds field and the page cache. setFilter then narrows the list by tab, model,
 * system flag and focused node, and the custom data provider trims each row's node links to the
 * built tree. Toolbar items open the edit page, delete or reset after a confirm box, export KSQL
 * scripts, or compare stored values against the parameter cache; the page cache keys "nodeIds" and
 * "showNotSysParam" carry state between these events.
 */
package kd.epm.epbs.formplugin.param;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.bd.model.ModelPermHelper;
import kd.epm.epbs.business.multilingual.MetadataKsqlBuilder;
import kd.epm.epbs.business.multilingual.MultilingualRecordService;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditPage;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 参数管理list
 */
public class ParamListFormPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, TabSelectListener, CreateListDataProviderListener {

	private static final Log log = LogFactory.getLog(ParamListFormPlugin.class);
    private static final String TREEVIEWAP = "treeviewap";
    private static final String MODEL = "model";
    private static final String BILLLIST_KEY = "billlistap";
    private static final String EPBS_PARAMSET_TREE = "epbs_paramsettree";
	/**
	 * Entity name used for queries and deletes, while the next constant is its physical table,
	 * used only in the raw UPDATE text and the export file name.
	 */
	private static final String EPBS_PRESET_PARAM = "epbs_preset_param";
	private static final String T_EPBS_PRESET_PARAM = "t_epbs_preset_param";

	/**
	 * Ids of every node in the left tree as strings, filled by initLeftTree and mirrored to the
	 * page cache so getNodeIds can restore it when this field is null.
	 */
	private List<String> nodeIds;

    @Override
    public void initialize() {
        super.initialize();
        // Registering here is what makes treeNodeClick, tabSelected and createListDataProvider run
        // on this plugin.
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        treeView.addTreeNodeClickListener(this);
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
        BillList billList = this.getControl(BILLLIST_KEY);
        billList.addCreateListDataProviderListener(this);
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// Hides the isshow and type columns; a key with no matching column is skipped, so the list
		// still builds if either column is absent.
		Arrays.asList("isshow", "type").forEach(e->{
			IListColumn listColumn = args.getListColumn(e);
			if (listColumn != null) {
				listColumn.setVisible(0);
			}
		});
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the default provider so that each page of rows is post-processed after the
		// normal query.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection allRows = super.getData(start, limit);

				TreeView tv = ParamListFormPlugin.this.getView().getControl(TREEVIEWAP);
				Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
				Collection<String> nodeIds;
				// 非根节点：取焦点节点及其下级节点
				if (focusNode != null && !"".equals(focusNode.get("parentid"))) {
					Long focusNodeId = Long.parseLong((String) focusNode.get("id"));
					DynamicObject node = QueryServiceHelper.queryOne(EPBS_PARAMSET_TREE, "longnumber",
							new QFilter[]{new QFilter("id", "=", focusNodeId)});
					DynamicObjectCollection nodeChilds = QueryServiceHelper.query(EPBS_PARAMSET_TREE, "id",
							new QFilter[]{new QFilter("longnumber", "like", node.getString("longnumber") + "!%")});
					nodeIds = nodeChilds.stream().map(o -> o.getString("id")).collect(Collectors.toSet());
					// The focused node itself is added because the prefix pattern only matches its
					// descendants.
					nodeIds.add(String.valueOf(focusNodeId));
				} else {
					nodeIds = getNodeIds();
				}

				// 隐藏左导航里没有的节点以及转换显示信息
				for (DynamicObject row : allRows) {
					DynamicObjectCollection nodeids = row.getDynamicObjectCollection("nodeids");
					// Drops node links that are outside the current scope, so a parameter attached
					// to several nodes shows only the ones visible in the tree or under the
					// focused node.
					nodeids.removeIf(o -> !nodeIds.contains(o.getString("fbasedataid_id")));
					// Replaces the stored parameter value with its display form built by
					// ParamSettingUtils from the whole row.
					row.set("entryentity.params", ParamSettingUtils.convertShowParam(row));
				}
				return allRows;
			}
		});
	}



	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //开发模式才显示维护按钮
		getView().setVisible(ParamSettingUtils.isDevModel(), new String[]{"bar_new", "bar_edit", "bar_more", "bar_delete", "bar_reset", "bar_check", "bar_check", "tabpageap"});
        //默认第一个模型
		DynamicObjectCollection dynamicObjects = ModelListHelper.getModelList(0, 1, null, null, getModelF7Param()).item1;
		if (dynamicObjects.size() > 0) {
			DynamicObject dynamicObject = dynamicObjects.get(0);
			this.getModel().setValue(MODEL, dynamicObject.getLong("id"));
		}
		initLeftTree();
    }



	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Opens the edit page for the clicked row's primary key with the current model, and
		// cancels the default hyperlink handling so the standard bill form does not open as well.
		ParamSetEditPage.createEditPage((Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue(),
				getModelId())
				.show(getView(), new CloseCallBack(this, "openEdit"));
		args.setCancel(true);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "openEdit":
			case "openAddPage":
			case "openAddPage2":
				// Only a successful EpbsOperationResult shows a message: "openAddPage" reports a
				// save, while "openEdit" and "openAddPage2" report a modification.
				if (closedCallBackEvent.getReturnData() != null &&
						closedCallBackEvent.getReturnData() instanceof EpbsOperationResult &&
						((EpbsOperationResult)closedCallBackEvent.getReturnData()).isSuccess()) {
					String msg = actionId.equals("openAddPage") ? ResManager.loadKDString("保存成功。","ParamListFormPlugin_1", "epm-epbs-formplugin") :
							ResManager.loadKDString("修改成功。","ParamListFormPlugin_2", "epm-epbs-formplugin");
					this.getView().showSuccessNotification(msg);
				}
				// The list is refreshed for all three action ids even when the dialog was closed
				// without a result.
				refreshBillList();
			default:
				break;
		}
	}

	/**
	 * Returns the focused non-root node id, or 0 when nothing is focused or the root is focused;
	 * bar_new uses it as the new parameter's default node.
	 */
	private long getSelectedNodeId() {
		TreeView tv = getView().getControl(TREEVIEWAP);
		Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
		// 不是根节点
		if (focusNode != null && !"".equals(focusNode.get("parentid"))) {
			return Long.parseLong((String) focusNode.get("id"));
		}
		return 0L;
	}

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// 根据按钮的key，判断点击了哪个按钮
		switch (itemKey) {
			case "bar_refresh":
				Tab tab = getView().getControl("tabap");
				// Refresh re-runs the tab logic, so it rebuilds the tree and, on the non-model or
				// common tab, also clears the model to 0.
				tabSelected(tab.getCurrentTab());
				break;
			case "bar_new":
				ParamSettingModel paramSettingModel = new ParamSettingModel();
				// A new parameter is pre-linked to the focused node, or to node 0 when the root or
				// nothing is focused.
				paramSettingModel.setNodes(Collections.singletonList(getSelectedNodeId()));
				ParamSetEditPage.createEditPage(paramSettingModel, OperationStatus.ADDNEW).showDesign(getView(),
						new CloseCallBack(this, "openAddPage"));
				break;
			case "bar_delete":
				if (this.<BillList>getControl(BILLLIST_KEY).getSelectedRows().isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行记录。","ParamListFormPlugin_3", "epm-epbs-formplugin"));
					return;
				}
				// Deletion itself runs in confirmCallBack under callback id "delete" and only
				// after the user answers Yes.
				this.getView().showConfirm(ResManager.loadKDString("是否确认删除？","ParamListFormPlugin_4", "epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete", this));
				break;
			case "bar_reset":
				if (this.<BillList>getControl(BILLLIST_KEY).getSelectedRows().isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行记录。","ParamListFormPlugin_3", "epm-epbs-formplugin"));
					return;
				}
				// Resetting runs in confirmCallBack under callback id "reset" once Yes is chosen.
				this.getView().showConfirm(ResManager.loadKDString("是否确认重置？","ParamListFormPlugin_5", "epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("reset", this));
				break;
			case "bar_edit":
				BillList billList = this.<BillList>getControl(BILLLIST_KEY);
				if (billList.getSelectedRows().isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选着需要编辑的行记录。","ParamListFormPlugin_6", "epm-epbs-formplugin"));
					return;
				}
				// Editing needs exactly one selected row; zero and several rows are both stopped
				// with a tip.
				if (billList.getSelectedRows().size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("编辑只支持单选行记录。","ParamListFormPlugin_7", "epm-epbs-formplugin"));
					return;
				}
				ListSelectedRow listSelectedRow = billList.getSelectedRows().get(0);
				ParamSetEditPage.createEditPage((Long) listSelectedRow.getPrimaryKeyValue(), getModelId())
						.showDesign(getView(), new CloseCallBack(this, "openAddPage2"));
				break;
			case "bar_exportksql":
				exportKsql();
				break;
			case "bar_check":
				checkCache();
				break;
			default:
				break;
		}
	}

	/**
	 * For each selected parameter, works out the value the database holds for the current model
	 * and compares it with the value ParamSettingService returns, collecting one line per
	 * mismatch.
	 */
	private void checkCache() {
		BillList billList = this.<BillList>getControl(BILLLIST_KEY);
		if (billList.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选着需要检查的行记录。","ParamListFormPlugin_8", "epm-epbs-formplugin"));
			return;
		}
		Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
		DynamicObject[] dys = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(EPBS_PRESET_PARAM));
		StringJoiner sj = new StringJoiner(System.lineSeparator());
		for (DynamicObject dy : dys) {
			String params = null;
            // The common entry is the one with model_id 0; the model entry matches the model
            // currently chosen in the model field.
            Optional<DynamicObject> commonEntry = dy.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getLong("model_id") == 0L).findFirst();
            Optional<DynamicObject> modelEntry = dy.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getLong("model_id") == getModelId()).findFirst();
			// Picks the stored value: an isolated parameter with an entry for this model uses that
			// entry, otherwise the common entry, otherwise defaultparams. For example, a
			// non-isolated parameter with entries for models 0 and 5 uses the model 0 value.
			if (dy.getBoolean("isolate") && modelEntry.isPresent()) {
				params = modelEntry.get().getString("params");
			} else if (commonEntry.isPresent()) {
				params = commonEntry.get().getString("params");
			} else {
				params = dy.getString("defaultparams");
			}

			Object cachev = ParamSettingService.queryParamSetting(getModelId(), dy.getString("number"));
			// The cached object is turned into a string according to the parameter's data type so
			// it can be compared with the stored string; StringUtils.equals counts two nulls as
			// equal.
			String cacheValue = ParamSettingUtils.convertParams2String(PsDataTypeEnum.getByIndex(dy.getInt("type")), cachev);

			if (!StringUtils.equals(cacheValue, params)) {
				sj.add(String.format(ResManager.loadKDString("%s数据库是[%s]， 缓存是[%s]。","ParamListFormPlugin_9", "epm-epbs-formplugin"), dy.getString("number"), params, cacheValue));
			}
		}
		// An empty joiner means no line was added, so every selected parameter matched.
		if (StringUtils.isEmpty(sj.toString())) {
			this.getView().showSuccessNotification(ResManager.loadKDString("参数检查成功。","ParamListFormPlugin_10", "epm-epbs-formplugin"));
		} else {
			this.getView().showTipNotification(sj.toString());
		}
	}

	/**
	 * Deletes the selected parameters that the current mode allows, clears their cache entries,
	 * writes an operation log and refreshes the list.
	 */
	private void delete() {
		ListSelectedRowCollection rows = this.<BillList>getControl(BILLLIST_KEY).getSelectedRows();
		Object[] pkids = rows.getPrimaryKeyValues();
		QFilter qFilter = new QFilter("id", "in", pkids);
		// 不是开发模式，只能删除非系统参数
		if (!ParamSettingUtils.isDevModel()) {
			// Outside development mode only rows with issys 0 are kept, so selected system rows
			// drop out of the query and are left in place.
			qFilter = qFilter.and("issys", "=", "0");
		}
		DynamicObjectCollection dys = QueryServiceHelper.query(EPBS_PRESET_PARAM, "id,number", qFilter.toArray());
		List<Long> ids = dys.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		// Deletes only the ids that passed the query above, not the raw selection.
		DeleteServiceHelper.delete(EPBS_PRESET_PARAM, new QFilter("id", "in", ids).toArray());
		// 清空缓存
		dys.forEach(dy -> GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(dy.getString("number") + "|"));
		// A count mismatch means some selected rows were filtered out as system parameters, which
		// triggers the tip.
		if (pkids.length != ids.size()) {
			this.getView().showTipNotification(ResManager.loadKDString("系统预置参数不允许删除。","ParamListFormPlugin_11", "epm-epbs-formplugin"));
		}
		if (ids.size() > 0) {
			String resultMsg = ResManager.loadKDString("删除成功。","ParamListFormPlugin_12", "epm-epbs-formplugin");
			this.getView().showSuccessNotification(resultMsg);
			String desc = String.format("%s %s", String.join(",", dys.stream().map(e->e.getString("number")).collect(Collectors.toList())), resultMsg);
			// The log records the current model only on the bymodel tab; other tabs log model 0.
			Long modelId = "bymodel".equals(
					getView().<Tab>getControl("tabap").getCurrentTab()) ? getModelId() : 0L;
			OperationLogUtil.writeLog(getBizEntityNumber(),
					OperationTypeEnum.DELETE.getName(), desc, modelId);
		}
		refreshBillList();
	}

	/**
	 * Restores each selected parameter's common value to its default and removes the current
	 * model's own values inside one transaction, then clears the cache and refreshes.
	 */
	private void reset() {
		ListSelectedRowCollection rows = this.<BillList>getControl(BILLLIST_KEY).getSelectedRows();
		Object[] pkids = rows.getPrimaryKeyValues();
		DynamicObject model = (DynamicObject) this.getView().getModel().getValue(MODEL);
		long modelId = model == null ? 0L : model.getLong("id");
		String symbol = "?";
		StringJoiner sj = new StringJoiner(",");
		// Builds one "?" placeholder per selected id for the IN clause, e.g. three ids give
		// "?,?,?".
		for (int i = 0; i < pkids.length; i++) {
			sj.add(symbol);
		}
		// 修改时间
		Date now = TimeServiceHelper.now();
		// Both the updates and the delete run in one transaction; any exception marks it for
		// rollback and is rethrown, so nothing is partly reset.
		try (TXHandle tx = TX.required()) {
			try {
				List<String> numbers = new ArrayList<>(16);
				QueryServiceHelper.query(EPBS_PRESET_PARAM, "id,number,defaultparams", new QFilter[]{new QFilter("id", "in", pkids)}).forEach(e -> {
					numbers.add(e.getString("number"));
					// Writes defaultparams into the common row (fmodelid 0), sets the modifier id
					// to 0 and the modify time to now.
					DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()),
							"update t_epbs_param_set set fparams=?,fmodifierid=0,fmodifytime=? where fid=? and fmodelid=0;",
							new Object[]{e.getString("defaultparams"), now, e.getLong("id")});
				});
				if (modelId != 0) {
					// 删除当前模型下的参数设置
					String sql = String.format("delete from t_epbs_param_set where fid in (%s) and fmodelid=?", sj);
					// Parameters are the selected ids followed by the model id, matching the
					// placeholders in order: the IN list first, then fmodelid.
					DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), sql, ArrayUtils.add(pkids, modelId));
				}
				// 清空缓存
				numbers.forEach(number -> GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(number + "|"));
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("重置成功。","ParamListFormPlugin_13", "epm-epbs-formplugin"));
		refreshBillList();
	}
    /**
     * Builds one SQL file holding KSQL for the selected parameters' common entries, large-form
     * updates and multilingual records, then downloads a second KSQL file for the tree nodes those
     * parameters use.
     */
    private void exportKsql() {
        BillList billList = this.<BillList>getControl(BILLLIST_KEY);
		Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
		if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。","ParamListFormPlugin_14", "epm-epbs-formplugin"));
            return;
        }
		StringJoiner sj = new StringJoiner(System.lineSeparator());
		Set<Long> nodeIds = new HashSet<>(16);
		MultilingualRecordService multilingualRecordService = new MultilingualRecordService("0");
		MetadataKsqlBuilder psBuilder = new MetadataKsqlBuilder(EPBS_PRESET_PARAM);
		for(DynamicObject dy : BusinessDataServiceHelper.load(EPBS_PRESET_PARAM, "id,number,formtype,form,nodeids",
				new QFilter("id", "in", ids).toArray())) {
			// Each parameter's KSQL is limited to its common entry (model 0), so model-specific
			// values are left out of the export.
			QFilter qf = new QFilter("id", "=", dy.getLong("id")).and("entryentity.model_id", "=", 0);
			sj.add(psBuilder.setFilter(qf.toArray()).genKsql());

			// Gathers the linked node ids so the second download can export exactly those tree
			// nodes.
			dy.getDynamicObjectCollection("nodeids").forEach(e->nodeIds.add(e.getLong("fbasedataid_id")));

			if (dy.getInt("formtype") == PsFormTypeEnum.COMMON.getIndex()) {
				String form = dy.getString("form");
				// 大字段更新sql
				if (form.length() >= 1000) {
					sj.add(String.format("UPDATE %s SET FFORM='%s' WHERE FID= %s;", T_EPBS_PRESET_PARAM,
							form.replace("'", "''"), dy.getLong("id")));
				}
				// 多语言处理
				for (ParamSetControl contr : PsControlFieldUtils.castJson2Form(form).getControls()) {
					// Multilingual keys are the parameter number plus the control number; tips and
					// combo items add suffixes such as _tips_content, _tips_title or _items_ plus
					// the item value.
					String key = dy.getString("number") + "_" + contr.getNumberWithDefault();
					if (contr.getName() != null) {
						multilingualRecordService.addRecord(key, contr.getName());
					}
					if (!StringUtils.isEmpty(contr.getTips())) {
						Tips tips = contr.createTips();
						if (tips.getContent() != null) {
							multilingualRecordService.addRecord(key + "_tips_content", tips.getContent());
						}
						if (tips.getTitle() != null) {
							multilingualRecordService.addRecord(key + "_tips_title", tips.getTitle());
						}
					}
					// Only multi-combo, combo and radio group controls carry item titles; a
					// missing comboxItems style yields an empty list and adds nothing.
					if (contr.getType() == PsControlTypeEnum.MULCOMBO.getIndex() || contr.getType() == PsControlTypeEnum.COMBO.getIndex()
							|| contr.getType() == PsControlTypeEnum.RADIOGROUP.getIndex()) {
						((List<Map>)contr.getStyles().getOrDefault("comboxItems", new ArrayList<>())).forEach(e-> {
							multilingualRecordService.addRecord(key+ "_items_"+ (String) e.get("value"), LocaleString.fromMap((Map<String, String>) e.get("title")));
						});
					}
					// Saves the records gathered so far and appends their KSQL once per control.
					sj.add(multilingualRecordService.save().genKsql());
				}
			}
		}
		// The file name is the table name plus the current local time as yyyyMMddHHmmss, e.g.
		// t_epbs_preset_param_20240101120000.sql.
		String fileName = T_EPBS_PRESET_PARAM + "_" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
				.format(LocalDateTime.now()) + ".sql";
		this.getView().download(CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(fileName, new ByteArrayInputStream(sj.toString().getBytes(StandardCharsets.UTF_8)), 5000));

		this.getView().download(new MetadataKsqlBuilder(EPBS_PARAMSET_TREE)
				.setFilter(new QFilter("id", "in", nodeIds).toArray()).genKsqlDownloadUrl());
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
			// Changing the model rebuilds the tree, because which app numbers and nodes are shown
			// depends on the model's app.
			case MODEL:
				initLeftTree();
				break;
			default:
				break;
		}
	}

	/**
	 * 打开页面前校验体系管理员权限，无权限则取消打开
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		try {
			// 查询当前登录用户是否拥有体系管理员权限
			boolean isModelAdmin = ModelPermHelper.getLimitedModelListByUser();
			if (!isModelAdmin) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("当前用户无体系管理员权限，无法进行操作。","ParamListFormPlugin_15", "epm-epbs-formplugin"));
			}
		} catch (KDBizException ex) {
			e.setCancel(true);
			e.setCancelMessage(ex.getMessage());
		}
	}

    @Override
	public void setFilter(SetFilterEvent e) {
		Tab tab = getView().getControl("tabap");
		QFilter qFilter;
		// On the bymodel tab only isolated parameters count; with no model chosen the "1 = 2"
		// condition matches nothing, otherwise entries for this model or the common entry qualify.
		if ("bymodel".equals(tab.getCurrentTab())) {
			qFilter = new QFilter("isolate", "=", "1");
			Long modelId = getModelId();
			if (IDUtils.equals(0L, modelId)) {
				qFilter.and(new QFilter("1", "=", 2));
			} else {
				// 模型参数 or 通用参数
				qFilter.and(new QFilter("entryentity.model", "=", modelId)
						.or("entryentity.model", "=", 0));
			}
        } else if ("nonemodel".equals(tab.getCurrentTab())) {
			qFilter = new QFilter("isolate", "=", "0");
        } else {
			// Any other tab, such as tabpageap, shows entries with no model or model 0.
			qFilter = new QFilter("entryentity.model", "is null", null)
                    .or("entryentity.model", "=", 0);
        }

		// Outside development mode, and until the show-button operation sets showNotSysParam, only
		// issys 1 parameters are listed.
		if (!ParamSettingUtils.isDevModel() && getPageCache().get("showNotSysParam") == null) {
			qFilter.and("issys", "=", "1");
		}

        //Form中的左树查询
        TreeView tv = getView().getControl(TREEVIEWAP);
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        QFilter nodeQFilter = null;
        Set<Long> nodeIds = new HashSet<>(16);
        // 不是根节点
        if (focusNode != null && !"".equals(focusNode.get("parentid"))) {
            Long focusNodeId = Long.parseLong((String) focusNode.get("id"));
            nodeIds.add(focusNodeId);
            DynamicObject node = QueryServiceHelper.queryOne(EPBS_PARAMSET_TREE, "longnumber", new QFilter[]{new QFilter("id", "=", focusNodeId)});
            nodeQFilter = new QFilter("longnumber", "like", node.getString("longnumber") + "!%");
            //根节点
        } else {
            nodeQFilter = appFilter(tab.getCurrentTab());
        }
        if (nodeQFilter != null) {
			DynamicObjectCollection query = QueryServiceHelper.query(EPBS_PARAMSET_TREE, "id", nodeQFilter.toArray());
			nodeIds.addAll(query.stream().map(o-> o.getLong("id")).collect(Collectors.toList()));
		}
		// An empty node set adds no node condition at all rather than hiding everything.
		if (!nodeIds.isEmpty()) {
			qFilter.and(new QFilter("nodeids.fbasedataid", "in", nodeIds));
		}

		// 去重，每个参数只取一条记录
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EPBS_PRESET_PARAM, "id,entryentity.model.id,entryentity.id", qFilter.toArray());
		Map<Long, Long> paramEntryentityIdMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// The query returns one row per entry, so a parameter with several entries appears
			// several times.
			long id = dynamicObject.getLong("id"), modelId = dynamicObject.getLong("entryentity.model.id"),
					entryentityId = dynamicObject.getLong("entryentity.id");
			// The first entry seen for a parameter is kept, and any later entry with a non-zero
			// model replaces it. For parameter 7 with rows (model 0, entry 11) then (model 5,
			// entry 12), entry 12 wins.
			if (paramEntryentityIdMap.get(id) == null) {
				paramEntryentityIdMap.put(id, entryentityId);
			} else if (modelId != 0) {
				// 模型参数数据 > 通用参数数据
				paramEntryentityIdMap.put(id, entryentityId);
			}
		}
		if (!paramEntryentityIdMap.isEmpty()) {
			// Filtering on entry id makes the list show exactly the chosen entry per parameter;
			// with none chosen, "1 = 2" yields an empty list.
			e.getQFilters().add(new QFilter("entryentity.id", "in", paramEntryentityIdMap.values()));
		} else {
			e.getQFilters().add(new QFilter("1", "=", 2));
		}

    }

	/**
	 * Returns the app number of the chosen model, or null when no model is set.
	 */
	private String getModelAppNum() {
		DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
		if (model == null) {
			return null;
		}
		return model.getString("appnum");
	}

	/***
	 * 左树的使用的应用编码
	 */
	private List<String> getAppNums() {
		List<String> appNums = new ArrayList<>(10);
		String modelAppNum = getModelAppNum();
		if (modelAppNum != null) {
			appNums.add(modelAppNum);
			if (AppTypeEnum.BGMD.getAppNum().equals(modelAppNum)) {
				appNums.add(AppTypeEnum.BGM.getAppNum());
				appNums.add(AppTypeEnum.BGC.getAppNum());
			} else if (AppTypeEnum.BG.getAppNum().equals(modelAppNum)
					|| AppTypeEnum.EB.getAppNum().equals(modelAppNum)) {
				appNums.add(AppTypeEnum.BGC.getAppNum());
			}
		}
		return appNums;
	}

	/**
	 * Collects the node ids that parameters visible on the current tab link to, loads those nodes
	 * within the allowed apps, and returns per app every node number on their paths.
	 */
	private Map<String, Set<String>> getUsefulTreeNumbers() {
		Set<Long> nodeidSet = new HashSet<>(16);
		Tab tab = getView().getControl("tabap");
		QFilter qf = new QFilter("1", "=", 1);
		if ("bymodel".equals(tab.getCurrentTab())) {
			qf.and("isolate", "=", "1");
		} else if ("nonemodel".equals(tab.getCurrentTab())) {
			qf.and("isolate", "=", "0");
		}
		// Uses the same system-parameter rule as setFilter, so the tree and the list agree on
		// which parameters count.
		if (!ParamSettingUtils.isDevModel() && getPageCache().get("showNotSysParam") == null) {
			qf.and("issys", "=", "1");
		}
		DynamicObjectCollection params = QueryServiceHelper.query(EPBS_PRESET_PARAM, "id,nodeids.fbasedataid", qf.toArray(), "id");
		for (DynamicObject param : params) {
			nodeidSet.add(param.getLong("nodeids.fbasedataid"));
		}
		QFilter qFilter = new QFilter("id", "in", nodeidSet);
		qFilter.and(appFilter(tab.getCurrentTab()));
		DynamicObjectCollection objects = QueryServiceHelper.query(EPBS_PARAMSET_TREE, "id,longnumber,appnum", new QFilter[]{qFilter});
		// 去重
		Map<String, Set<String>> appNumberMap = new HashMap<>(16);
		for (DynamicObject node : objects) {
			String appnum = node.getString("appnum");
			Set<String> numberSet = appNumberMap.computeIfAbsent(appnum, e->new HashSet<>(16));
			// Splitting longnumber on "!" keeps each ancestor as well, e.g. "A!B!C" adds A, B and
			// C under that node's app, so the tree can link used nodes back to the root.
			numberSet.addAll(Arrays.asList(node.getString("longnumber").split("!")));
		}
		return appNumberMap;
	}


	@SuppressWarnings("unchecked")
	private void initLeftTree() {
		TreeView tv = this.getView().getControl(TREEVIEWAP);
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		QFilter qFilter = new QFilter("number", "=", "root");
		for (Map.Entry<String, Set<String>> entry : getUsefulTreeNumbers().entrySet()) {
			qFilter.or(new QFilter("appnum", "=", entry.getKey()).and(
					new QFilter("number", "in", entry.getValue()))
			);
		}
		DynamicTreeContext context = new DynamicTreeContext(EPBS_PARAMSET_TREE);
		context.setSelectFields("id,number,name,parent");
		context.setOrderby("dseq");
		context.setqFilters(qFilter.toArray());
		context.setFocusTreeId(focusNodeId);
		AbstractTreeBuilder treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
		TreeNode treeNode = treeBuilder.getRoot();
		nodeIds = new ArrayList<>(32);
		// Walks the built tree to depth 100 collecting ids, then stores them as JSON so getNodeIds
		// works on a later request.
		treeNode.iterate(100, (node) -> nodeIds.add(node.getId()));
		getView().getPageCache().put("nodeIds", JSONArray.toJSONString(nodeIds));
		// Fires a node click on the rebuilt tree through the tree builder.
		treeBuilder.nodeClick();
	}

	// 左树节点按应用编码过滤
	private QFilter appFilter(String currentTab) {
		List<String> appNums = new ArrayList<>(10);
		appNums.add("epbs");
		// 按模型：取当前模型所属应用
        if ("bymodel".equals(currentTab)) {
			appNums.addAll(getAppNums());
			return new QFilter("appnum", "in", appNums);
        } else {
            appNums.addAll(getModelF7Param().getAppnums());
            return new QFilter("appnum", "in", appNums);
        }
    }

	/**
	 * Restores the tree ids from the page cache when the field is null; if neither holds a value,
	 * an empty list is returned, so the data provider then removes all node links.
	 */
	private List<String> getNodeIds() {
		if (nodeIds == null) {
			String nodeIdsStr = getView().getPageCache().get("nodeIds");
			if (StringUtils.isNotEmpty(nodeIdsStr)) {
				nodeIds = JSONArray.parseArray(nodeIdsStr, String.class);
			}
		}
		if (nodeIds != null) {
			return nodeIds;
		}
		return new ArrayList<>(10);
	}



    @Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Only the list is refreshed; setFilter and the data provider read the new focus node from
		// the tree state.
		refreshBillList();
	}

	private void refreshBillList() {
		BillList billList = this.<BillList>getControl(BILLLIST_KEY);
		// 清除选中行
		billList.clearSelection();
		billList.refresh();
	}

	/**
	 * 数据模式切换，刷新左树，过滤参数
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		try {
			String tabKey = tabSelectEvent.getTabKey();
			tabSelected(tabKey);
		} catch (Exception e) {
			// Any failure while switching tabs is rethrown as KDBizException carrying the original
			// message.
			throw new KDBizException(e.getMessage());
		}
	}

	private void tabSelected(String tabKey) {
		if ("bymodel".equals(tabKey)) {
			initLeftTree();
		} else if ("nonemodel".equals(tabKey) || "tabpageap".equals(tabKey)) {
			// The non-model and common tabs clear the model to 0 before rebuilding, so setFilter
			// and appFilter stop using a model; other tab keys change nothing.
			this.getModel().setValue(MODEL, 0L);
			initLeftTree();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if ("epbsparamset_showbutton".equals(afterDoOperationEventArgs.getOperateKey())) {
			// Shows the maintenance buttons and sets showNotSysParam, which setFilter and
			// getUsefulTreeNumbers check to stop restricting to issys 1, then rebuilds the tree.
			this.getView().setVisible(true, new String[]{"bar_new", "bar_edit", "bar_check", "tabpageap", "bar_delete", "bar_check"});
			this.getView().getPageCache().put("showNotSysParam","1");
			initLeftTree();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Each action runs only when the matching callback id comes back with a Yes answer.
		if ("delete".equals(messageBoxClosedEvent.getCallBackId())
				&& MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
			delete();
		}
		if ("reset".equals(messageBoxClosedEvent.getCallBackId())
				&& MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
			reset();
		}
	}

}
