/*
 * Runs a log query page where the user picks a model, an optional dataset, a time range, users and
 * operation types, and two child forms are hosted in containers: a dimension-member picker and a
 * log list. On creation the page fills defaults from custom show parameters and opens the picker.
 * When the list child sends "init_list" to receiveMessage, the page caches the app number and
 * opens the list. Show and refresh read the selected members from the picker through sendMessage,
 * add the header filters, check the member combination count and send everything to the list. A
 * confirmation reruns an oversized query through confirmCallBack, and the dataChange flag mutes
 * propertyChanged while the plugin writes model values itself.
 */
package kd.epm.epbs.formplugin.log;

import com.google.common.base.Joiner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.commontype.CommonTypeHelper;
import kd.epm.epbs.business.bd.model.ModelF7Param;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements both messaging interfaces with map payloads; sendMessage targets the two child forms,
 * and receiveMessage handles what the children send back.
 */
public class OlapLogPlugin extends AbstractBaseListPlugin
		implements IPluginProviderService<Map<String, Object>, Map<String, Object>>, IConsumerService<Map<String, Object>, Map<String, Object>> {

	private static final Log log = LogFactory.getLog(OlapLogPlugin.class);

	public static final String MODEL = "model";
	private static final String DATASET = "dataset";
	public static final String START_DATETIME = "startdatetime";
	public static final String END_DATETIME = "enddatetime";
	public static final String TRANSACTIONTYPE = "transactiontype";
	public static final String USERS = "users";
	public static final String DIMENSION_LIST = "dimensionList";
	public static final String OPTYPE_LIST = "opTypeList";
	public static final String CUBENUMBER = "cubeNumber";
	public static final String MEMBER_MAP = "memberMap";

	public static final String BARITEMSHOWLOG = "baritemshowlog";
	public static final String BARITEMREFRESH = "baritemrefresh";
	public static final String BARITEMRESET = "baritemreset";
	public static final String EXPORTENTRY = "exportentry";

	private static final String SEL_MEMBER_AP = "selmemberap";

	public static final String all_f7_key_prefix = "ebf7_";
	private static final String LISTFLEX = "listflex";
	public static final String INIT_LIST = "init_list";

	public static final String PAGE_TYPE = "type";
	public static final String PAGE_TYPE_AUDIT = "1";
	public static final String PAGE_TYPE_TRACE = "2";

	//存储form 自定义参数或页面参数。 操作类别， 应用编码
	public final static String OPTYPE_CATEGORY = "olapoptype";
	/**
	 * Page cache key for the app number taken from the "init_list" message; getOpTypeQfilter reads
	 * it, so operation-type lookups only narrow correctly after the list child has reported in.
	 */
	public final static String OPTYPE_APPNUM = OPTYPE_CATEGORY + "_appnum";

	/**
	 * Callback id of the large-query confirmation, matched in confirmCallBack.
	 */
	private final static String ValidateQueryParam = "ValidateQueryParam";
	/**
	 * Page cache key for whether the pending load was a refresh; the confirm callback arrives in a
	 * later request, so the flag must survive in the cache rather than in a field.
	 */
	private final static String IsRefresh = "IsRefresh";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes F7 lookups of the dataset and operation-type fields to beforeF7Select.
		addF7SelectListener(this, DATASET, TRANSACTIONTYPE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Order matters: the model must be set before initDataset reads getModelId, and the
		// dataset before createDimComponents reads getDataSetId.
		initModel();
		initDataset();
		setDefaultValue();
		createDimComponents(true);
		// The end time field is shown only in audit mode; in trace mode an empty end time means
		// "now" during validation.
		getView().setVisible(isAuditLog(), END_DATETIME);
		// Runs last so page parameters can hide or lock controls that earlier steps made visible.
		customView();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);

		String name = event.getProperty().getName();
		switch (name) {
		case DATASET:
			// Limits dataset choices to those of the currently selected model.
			event.getCustomQFilters().add(new QFilter(MODEL, "=", getModelId()));
			break;
		case TRANSACTIONTYPE:
			// Operation types can't be chosen before a model; the lookup is cancelled with tip
			// OlapLogPlugin_1.
			if (IDUtils.isEmptyLong(getModelId())) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "OlapLogPlugin_1",
						"epm-epbs-formplugin", new Object[0]));
				event.setCancel(true);
				break;
			}
			// Narrows to operation types of the app number cached from "init_list".
			event.getCustomQFilters().add(getOpTypeQfilter());
			event.getFormShowParameter().setCaption(ResManager.loadKDString("\u4e1a\u52a1\u64cd\u4f5c\u5217\u8868", "OlapLogPlugin_2", "epm-epbs-formplugin", new Object[0]));
			break;
		}
	}

	@Override
	public ModelF7Param getModelF7Param() {
		ModelF7Param f7Param = super.getModelF7Param();
		f7Param.setLimitManager(false);
		return f7Param;
	}

	/**
	 * Guard for propertyChanged; set to false around model writes made by this plugin, so they
	 * don't trigger the restore and rebuild logic again.
	 */
	private boolean dataChange = true;

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!dataChange) {
			return;
		}
		String itemKey = e.getProperty().getName();
		switch (itemKey) {
		case MODEL:
			Long modelId = getModelId();
			// A model can't be cleared once chosen: the old value is put back with the guard off,
			// so this handler doesn't re-run on its own write.
			if (modelId == 0) {
				dataChange = false;
				getModel().setValue(MODEL, e.getChangeSet()[0].getOldValue());
				dataChange = true;
				return;
			}
			// Passing null picks the model's default dataset; for dataset-based models that write
			// fires the DATASET case, which rebuilds the picker, so only other models rebuild
			// here.
			putInDataSet(modelId, null);
			if (!isDatasetAppType(modelId)) {
				createDimComponents(false);
			}
			break;
		case DATASET:
			Long dataSetId = getDataSetId();
			// Same restore rule as the model: an empty dataset selection reverts to the previous
			// one.
			if (dataSetId == 0) {
				dataChange = false;
				getModel().setValue(DATASET, e.getChangeSet()[0].getOldValue());
				dataChange = true;
				return;
			}
			createDimComponents(false);
			break;
		case START_DATETIME:
			((DateTimeEdit) getControl(END_DATETIME)).setMinDate((Date) getModel().getValue(itemKey));
			break;
		case END_DATETIME:
			((DateTimeEdit) getControl(START_DATETIME)).setMaxDate((Date) getModel().getValue(itemKey));
			break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// With no model chosen, every item except "baritemexit" skips the base handling.
		if (!Objects.equals("baritemexit", evt.getItemKey()) && IDUtils.isEmptyLong(getModelId())) {
			return;
		}
		super.beforeItemClick(evt);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Long modelId = getModelId();
		// Without a model the base operation handling is skipped entirely.
		if (IDUtils.isEmptyLong(modelId)) {
			return;
		}
		super.beforeDoOperation(args);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BARITEMSHOWLOG:
			Optional<String> validateMsg = validate();
			if (validateMsg.isPresent()) {
				getView().showTipNotification(validateMsg.get());
				return;
			}
			// Show and refresh differ only in the isRefresh flag; check=true enables the
			// large-combination confirmation.
			loadEntityData(false, true);
			break;
		case BARITEMREFRESH:
			validateMsg = validate();
			if (validateMsg.isPresent()) {
				getView().showTipNotification(validateMsg.get());
				return;
			}
			loadEntityData(true, true);
			break;
		case BARITEMRESET:
			reset();
			break;
		case EXPORTENTRY:
			export();
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();

		// Any answer other than Yes drops the pending load.
		if (!MessageBoxResult.Yes.equals(evt.getResult())) {
			return;
		}

		switch (callBackId) {
		case ValidateQueryParam:
			// Reloads with the refresh flag saved before the confirm and check=false, so the count
			// check doesn't ask again.
			loadEntityData(Boolean.parseBoolean(getPageCache().get(IsRefresh)), false);
			break;
		}
	}

	private void reset() {
		// Restores the default start time; end time, users and operation types are then cleared,
		// and the view is refreshed before both children are told to reset.
		setDefaultValue();
		getModel().setValue(END_DATETIME, null);
		getModel().setValue(USERS, null);
		getModel().setValue(TRANSACTIONTYPE, null);
		getView().updateView();
		clearDimSelect();

		getView().showSuccessNotification(ResManager.loadKDString("\u91cd\u7f6e\u6210\u529f\u3002", "OlapLogPlugin_4",
				"epm-epbs-formplugin", new Object[0]));
	}

	private void clearDimSelect() {
		// Both child forms receive the reset op key, with no payload.
		sendMessage("epbs_olap_log_dim", new EpbsContext(BARITEMRESET, null));
		sendMessage("epbs_olap_log_list", new EpbsContext(BARITEMRESET, null));
	}

	private void export() {
		sendMessage("epbs_olap_log_list", new EpbsContext(EXPORTENTRY, null));
	}

	private void initModel() {
		// Preselects the model from the "KEY_MODEL_ID" show parameter when one is given.
		Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (!IDUtils.isEmptyLong(modelId)) {
			getModel().setValue(MODEL, modelId);
		}
	}

	private void initDataset() {
		// Repoints the dataset field at the entity from AppDatasetEnum.BGMD at runtime and
		// refreshes its complex type to match, so lookups and loaded values use that entity.
		BasedataProp datasetProp = (BasedataProp) ((BasedataEdit) getControl(DATASET)).getProperty();
		datasetProp.setBaseEntityId(AppDatasetEnum.BGMD.getDatasetEntity());
		datasetProp.setComplexType(EntityMetadataCache.getDataEntityType(datasetProp.getBaseEntityId()));

		Long datasetId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_DATASET_ID"));
		// Uses "KEY_DATASET_ID" from the show parameters; an empty id falls back to the model's
		// default dataset.
		putInDataSet(getModelId(), datasetId);
	}

	private void setDefaultValue() {
		LocalDate now = LocalDate.now();
		// Default start is local midnight today moved back 10 days; Calendar rolls negative
		// day-of-year into the previous year, e.g. on 5 January it gives midnight on 26 December.
		ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
		Date startTime = Date.from(zonedDateTime.toInstant());
		// 默认展示10天内日志
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startTime);
		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 10);
		startTime = calendar.getTime();
		String cusStartTime = (String) getView().getFormShowParameter().getCustomParam("start_time");
		if (StringUtils.isNotEmpty(cusStartTime)) {
			try {
				// A "start_time" show parameter in "yyyy-MM-dd HH:mm:ss" overrides the default; if
				// it can't be parsed, the error is logged and the default stays.
				startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cusStartTime);
			} catch (ParseException e) {
				log.error("parse startTime error:{}", cusStartTime);
			}
		}
		getModel().setValue(START_DATETIME, startTime);
		DateTimeEdit dateEdit = getControl(END_DATETIME);
		// Keeps the end picker from going below the new start.
		dateEdit.setMinDate(startTime);
	}

	/**
	 * Shows and fills the dataset field only for models whose app type has a dataset entity;
	 * otherwise it hides and clears it.
	 */
	private void putInDataSet(Long modelId, Long datasetId) {
		if (isDatasetAppType(modelId)) {
			if (IDUtils.isEmptyLong(datasetId)) {
				datasetId = OlapLogHelper.getDefaultDatasetId(modelId,
						((BasedataProp) ((BasedataEdit) getControl(DATASET)).getProperty()).getBaseEntityId());
			}
			getView().setVisible(true, DATASET);
			getModel().setValue(DATASET, datasetId);
		} else {
			// The clear runs with the guard off; otherwise the DATASET case would see id 0 and
			// restore the old value.
			dataChange = false;
			getView().setVisible(false, DATASET);
			getModel().setValue(DATASET, null);
			dataChange = true;
		}
	}

	/**
	 * Returns the first failing check's message in this order: model, dataset (when required),
	 * start time, start not after now, start not after end, audit enabled; empty means valid.
	 */
	private Optional<String> validate() {
		IDataModel model = getModel();
		DynamicObject modelValue = (DynamicObject) model.getValue(MODEL);
		if (Objects.isNull(modelValue)) {
			return Optional.of(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002", "OlapLogPlugin_5",
					"epm-epbs-formplugin", new Object[0]));
		}
		DynamicObject datasetValue = (DynamicObject) model.getValue(DATASET);
		if (isDatasetAppType(getModelId()) && Objects.isNull(datasetValue)) {
			return Optional.of(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e\u96c6\u3002", "OlapLogPlugin_6",
					"epm-epbs-formplugin", new Object[0]));
		}
		Date startTime = (Date) model.getValue(START_DATETIME);
		if (Objects.isNull(startTime)) {
			return Optional.of(ResManager.loadKDString("\u8bf7\u6307\u5b9a\u5f00\u59cb\u65f6\u95f4\u3002", "OlapLogPlugin_7",
					"epm-epbs-formplugin", new Object[0]));
		}
		Date endTime = (Date) model.getValue(END_DATETIME);
		// An empty end time counts as the current time.
		if (endTime == null) {
			endTime = new Date();
		}
		if (startTime.getTime() > (new Date()).getTime()) {
			return Optional.of(ResManager.loadKDString("\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u5927\u4e8e\u5f53\u524d\u7cfb\u7edf\u65f6\u95f4\u3002", "OlapLogPlugin_8",
					"epm-epbs-formplugin", new Object[0]));
		}
		if (startTime.getTime() > endTime.getTime()) {
			return Optional.of(ResManager.loadKDString("\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u5927\u4e8e\u7ed3\u675f\u65f6\u95f4\u3002", "OlapLogPlugin_9",
					"epm-epbs-formplugin", new Object[0]));
		}
		// The audit-enabled check is skipped only when "need_valid_audit" is exactly the string
		// "false"; absence or any other value keeps it.
		boolean needValidAudit = !Objects.equals(Boolean.FALSE.toString(),
				getView().getFormShowParameter().getCustomParam("need_valid_audit"));
		if (isAuditLog() && needValidAudit && !OlapAuditServiceHelper.isOpenAudit(getModelId())) {
			return Optional.of(ResManager.loadKDString("\u672a\u5f00\u542f\u5ba1\u8ba1\u65e5\u5fd7\u3002", "OlapLogPlugin_10",
					"epm-epbs-formplugin", new Object[0]));
		}
		return Optional.empty();
	}

	/**
	 * Returns false both when dimensions are incomplete (after a tip) and when a confirmation was
	 * raised; the caller can't tell which, but keeps the refresh flag either way.
	 */
	private boolean validateQueryParam(Map<String, Object> params, boolean check) {
		// 审计日志不需要维度约束，也不能提示成员很多。
		if (!isAuditLog()) {
			// 输入维度成员的个数
			Map<String, Set<String>> dimMemberMap = (Map<String, Set<String>>) params.get(MEMBER_MAP);

			// Counts dimensions whose member set is empty.
			long emptyCount = dimMemberMap.entrySet().stream().filter(e -> CollectionUtils.isEmpty(e.getValue()))
					.count();
			List<Dimension> dimensionList = (List<Dimension>) params.get(DIMENSION_LIST);
			// Every listed dimension needs a non-empty member set, e.g. 3 dimensions with only 2
			// entries in the map fails.
			if (dimMemberMap.size() < dimensionList.size() || emptyCount > 0) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5b8c\u6574\u7ef4\u5ea6\u3002", "OlapLogPlugin_11",
						"epm-epbs-formplugin", new Object[0]));
				return false;
			}

			// Limit on member combinations, read from parameter settings with id 0.
			int maxQueryCount = ParamSettingServiceHelper.getInt(0L, "POlapLogMaxQueryCount");

			// 成员的组合个数
			long groupSize = 1;
			for (Map.Entry<String, Set<String>> entry : dimMemberMap.entrySet()) {
				groupSize *= entry.getValue().size();
			}
			if (check && groupSize > maxQueryCount) {
				String msg = ResManager.loadKDString("\u9009\u62e9\u6210\u5458\u8303\u56f4\u8f83\u5927\uff0c\u9884\u8ba1\u8017\u65f6\u8f83\u957f\uff0c\u662f\u5426\u786e\u5b9a\u6267\u884c\u8be5\u64cd\u4f5c\uff1f", "OlapLogPlugin_12",
						"epm-epbs-formplugin", new Object[0]);
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(ValidateQueryParam, this));
				return false;
			}
		}
		return true;
	}

	private void loadEntityData(boolean isRefresh, boolean check) {
		// 维度和成员
		EpbsOperationResult<Map<String, Object>> result = sendMessage("epbs_olap_log_dim",
				new EpbsContext(BARITEMSHOWLOG, null));

		// The picker's reply supplies the dimension list and member map; the header filters are
		// added to that same map before it goes to the list.
		Map<String, Object> params = result.getData();

		// 体系
		params.put(MODEL, getModelId());

		// 操作类型
		List<String> optypeList = ((MulBasedataDynamicObjectCollection) getModel().getValue(TRANSACTIONTYPE)).stream().map(
				e -> e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
		// Operation type numbers are joined with commas, e.g. two selections give "a,b"; no
		// selection gives an empty string.
		params.put(TRANSACTIONTYPE, Joiner.on(",").join(optypeList));

		// 开始/结束时间
		params.put(START_DATETIME, getModel().getValue(START_DATETIME));
		params.put(END_DATETIME, getModel().getValue(END_DATETIME));

		// 用户
		DynamicObjectCollection usersDyn = ((DynamicObjectCollection) getModel().getValue(USERS));
		// Users are passed as a list of ids.
		params.put(USERS, usersDyn.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
		params.put(OPTYPE_LIST, getOpTypeMap());

		if (validateQueryParam(params, check)) {
			// The list gets a show or refresh op key with the full parameter map.
			sendMessage("epbs_olap_log_list", new EpbsContext((!isRefresh ? BARITEMSHOWLOG : BARITEMREFRESH), params));

			if (!isRefresh) {
				// Only a show is written to the operation log; a refresh is not.
				writeLog(OperationTypeEnum.SHOWLOG.getName(), OperationTypeEnum.SHOWLOG.getName());
			}
		} else {
			// Saved for confirmCallBack to replay the same kind of load.
			getPageCache().put(IsRefresh, String.valueOf(isRefresh));
		}

	}

	/**
	 * Returns 0 when no dataset is selected, which the callers treat as empty.
	 */
	public Long getDataSetId() {
		Object dataset = getModel().getValue(DATASET);
		if (dataset instanceof DynamicObject) {
			return ((DynamicObject) dataset).getLong("id");
		}
		return 0L;
	}

	/**
	 * True when the model id is set and its app type maps to a non-empty dataset entity, meaning a
	 * dataset must be chosen.
	 */
	private boolean isDatasetAppType(Long modelId) {
		return IDUtils.isNotNull(modelId) && StringUtils
				.isNotEmpty(AppDatasetEnum.getDatasetEntity(ModelUtil.getAppType(modelId).name()));

	}

	private void createDimComponents(boolean isInit) {
		// 默认隐藏
		this.getView().setVisible(false, "labelap");

		// 1.体系必有，否则隐藏维度和指标
		Long modelId = getModelId();
		if (IDUtils.isEmptyLong(modelId)) {
			// At creation time an empty list is still shown, so the page isn't blank; later
			// changes just leave the old children in place.
			if (isInit) {
				showList(null);
			}
			return;
		}
		// 2.体系类型需要数据集时，必须有数据集
		Long dataSetId = getDataSetId();
		if (isDatasetAppType(modelId) && IDUtils.isEmptyLong(dataSetId)) {
			if (isInit) {
				showList(null);
			}
			return;
		}

		this.getView().setVisible(true, "labelap");
		// Closes any earlier picker before opening one for the new model and dataset in the
		// "selmemberap" container.
		InteractivePageUtil.closePage(this.getView(), "epbs_olap_log_dim");

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epbs_olap_log_dim");
		showParameter.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(), "epbs_olap_log_dim", true));
		showParameter.setStatus(OperationStatus.ADDNEW);

		showParameter.setCustomParam(MODEL, modelId);
		showParameter.setCustomParam(DATASET, dataSetId);

		showParameter.setCustomParam(PAGE_TYPE, getPageType());

		Map<String, String> customMember = (Map<String, String>) getView().getFormShowParameter().getCustomParam("custom_member");
		// Preset members and locked controls are forwarded only at creation, so later model or
		// dataset changes start the picker fresh.
		if (isInit && null != customMember) {
			showParameter.setCustomParam("custom_member", customMember);
			showParameter.setCustomParam("enable_false", getView().getFormShowParameter().getCustomParam("enable_false"));
		}

		showParameter.getOpenStyle().setTargetKey(SEL_MEMBER_AP);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setSendToClient(true);
		
		// Adds the picker plugin configured for the model's app type.
		showParameter.addCustPlugin(ConfigurationContext.INSTANCE.loadProp(
				ModelUtil.getAppType(modelId).getAppNum(),
				AppConfigPropEnum.OLAP_LOG_PLUGIN));

		this.getView().showForm(showParameter);
	}

	private void showList(Map<String, Object> params) {
		Long modelId = getModelId();
		
		// Uses the list plugin configured for the model's app type, or the default when no model
		// is set.
		String customPlugin = IDUtils.isNotNull(modelId) ? ConfigurationContext.INSTANCE.loadProp(
				ModelUtil.getAppType(modelId).getAppNum(),
				AppConfigPropEnum.OLAP_LOG_LIST_PLUGIN)
				: AppConfigPropEnum.OLAP_LOG_LIST_PLUGIN.getDefaultValue();
		
		String formId = "epbs_olap_log_list";
		InteractivePageUtil.closePage(this.getView(), formId);

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(), formId));
		showParameter.setStatus(OperationStatus.ADDNEW);

		showParameter.setCustomParam(MODEL, getModelId());
		showParameter.setCustomParam(PAGE_TYPE, getPageType());

		// With null params the list opens with only model and page type, i.e. empty.
		if (null != params) {
			// 维度成员的情况
			if (null != params.get(DIMENSION_LIST)) {
				// Dimension list, member map and start time are passed as byte-serialized values.
				showParameter.setCustomParam(DIMENSION_LIST, ObjectSerialUtil.toByteSerialized(params.get(DIMENSION_LIST)));
			}
			if (null != params.get(MEMBER_MAP)) {
				showParameter.setCustomParam(START_DATETIME, ObjectSerialUtil.toByteSerialized(getModel().getValue(START_DATETIME)));
				showParameter.setCustomParam(MEMBER_MAP, ObjectSerialUtil.toByteSerialized(params.get(MEMBER_MAP)));
				showParameter.setCustomParam(CUBENUMBER, params.get(CUBENUMBER));
				showParameter.setCustomParam(OPTYPE_LIST, getOpTypeMap());
			}
		}

		showParameter.getOpenStyle().setTargetKey(LISTFLEX);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setSendToClient(true);
		showParameter.addCustPlugin(customPlugin);
		this.getView().showForm(showParameter);
	}

	@Override
	public EpbsOperationResult<Map<String, Object>> receiveMessage(IContext<Map<String, Object>> context) {
		// Only "init_list" is handled; every call returns null.
		if (Objects.equals("init_list", context.getOpKey())) {
			// The payload must carry an AppTypeEnum under OPTYPE_APPNUM; its app number is cached
			// for later operation-type filters.
			AppTypeEnum appType = (AppTypeEnum) (context.getData().get(OPTYPE_APPNUM));
			getPageCache().put(OPTYPE_APPNUM, appType.getAppNum());
			boolean validate = true;
			if (context.getData().containsKey(MEMBER_MAP)) {
				// Preset members are checked only for completeness; check=false means no
				// large-query confirmation at this point.
				validate = validateQueryParam(context.getData(), false);
			}
			if (validate) {
				showList(context.getData());
			}
		}

		return null;
	}

	// 审计日志和操作日志显示时，页面控制区别开来。
	private boolean isAuditLog() {
		// Show parameter "1" means audit and any other value means trace; without it, audit mode
		// is chosen only for form "epbs_olap_log".
		String type = (String) getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
		if (null != type) {
			return Objects.equals(PAGE_TYPE_AUDIT, type);
		}
		return Objects.equals("epbs_olap_log", getView().getFormShowParameter().getFormId());

	}

	private String getPageType() {
		return isAuditLog() ? PAGE_TYPE_AUDIT : PAGE_TYPE_TRACE;
	}

	private QFilter getOpTypeQfilter() {
		return CommonTypeHelper.getCommonQfilter(OPTYPE_CATEGORY, getPageCache().get(OPTYPE_APPNUM));
	}

	private Map<String, String> getOpTypeMap() {
		DynamicObjectCollection list = CommonTypeHelper.query(getOpTypeQfilter());
		// Maps operation type number to name; Collectors.toMap throws IllegalStateException if two
		// rows share a number.
		return list.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getString("name")));
	}

	// 按页面参数隐藏或锁定控件
	private void customView() {
		// Both parameters are lists of control keys; either may be absent.
		List<String> visibleFalse = (List<String>) getView().getFormShowParameter().getCustomParam("visible_false");
		if (null != visibleFalse) {
			getView().setVisible(false, visibleFalse.toArray(new String[0]));
		}

		List<String> enableFalse = (List<String>) getView().getFormShowParameter().getCustomParam("enable_false");
		if (null != enableFalse) {
			getView().setEnable(false, enableFalse.toArray(new String[0]));
		}
	}
}
