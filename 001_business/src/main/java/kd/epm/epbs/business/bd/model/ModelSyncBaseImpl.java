/*
 * Keeps the shared epbs_model table in step with each app's own model records: saves copy one app
 * model into it, updates refresh a batch of existing rows from their app models, and deletes
 * remove rows by id. Each write runs in a new transaction through TXUtils.requiresNew, and the
 * public methods log the ids and rethrow any failure as a KDBizException built from its first
 * cause. Subclasses can override the protected save and delete steps.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 模型同步服务/基类
 */
public class ModelSyncBaseImpl implements ModelSyncService {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ModelListHelper.class);
    protected static final String APPNUM = ModelListHelper.APPNUM;
    /**
     * Fields copied from an app model onto epbs_model on save and update; appnum is set
     * separately.
     */
    protected static final String EpbsModelSaveFields = "id,number,name,shownumber,description,modifier,modifytime,creator,createtime,status,enable,datasource";

    /**
     * Each call returns a new instance; the class holds no per-instance state.
     */
    public static ModelSyncService getInstance() {
        return new ModelSyncBaseImpl();
    }

    /**
     * 保存体系（新增、修改）
     */
    @Override
    public void saveEpbsModelByReportType(Long modelId, String reportType) {
        // Picks the first enum constant whose report type equals the given one, so an unknown or
        // null report type makes the call do nothing.
        AppModelEnum appModelEnum = Arrays.stream(AppModelEnum.values())
                .filter(e -> StringUtils.isNotEmpty(e.getReportType()) && e.getReportType().equals(reportType))
                .findFirst().orElseGet(() -> null);
        if (null == appModelEnum) {
            return;
        }
        saveEpbsModel(modelId, appModelEnum.getAppType());
    }

    /**
     * 保存体系（新增、修改）
     */
    @Override
    public void saveEpbsModel(Long modelId, AppTypeEnum appType) {
        // A null app type is ignored rather than reported.
        if (null == appType) {
            return;
        }
        try {
            saveEpbsModel(modelId, appType.getAppNum());
        } catch (Exception e) {
            logger.error(String.format("应用体系保存异常:%s-%s", modelId, appType.getAppNum()));
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * 更新体系（应用体系批量）
     *
     * @param modelIds 应用体系模型Id集合
     */
    @Override
    public void updateEpbsModel(Collection<Long> modelIds) {
        try {
            // Only models already present in epbs_model are updated; ids missing there are
            // skipped, and an empty load ends the call.
            DynamicObject[] epbsModelDyns = BusinessDataServiceHelper.load("epbs_model",
                    Joiner.on(",").join(EpbsModelSaveFields, APPNUM), new QFilter("id", "in", modelIds).toArray());
            if (ArrayUtils.isEmpty(epbsModelDyns)) {
                return;
            }

            String appnum = epbsModelDyns[0].getString(APPNUM); // 应用的modelIds肯定都是同一个appnum
            Map<Long, DynamicObject> epbsModelMap = Arrays.stream(epbsModelDyns).collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1));
            List<DynamicObject> appModelDyns = ModelUtil.loadAppModel(epbsModelMap.keySet(), appnum);
            for (DynamicObject appModel : appModelDyns) {
                DynamicObject update = epbsModelMap.get(appModel.getLong("id"));
                // Values from the app model overwrite the loaded epbs_model row, which is then
                // saved in its own transaction.
                for (String fieldKey : EpbsModelSaveFields.split(",")) {
                    update.set(fieldKey, appModel.get(fieldKey));
                }
            }

            TXUtils.requiresNew(tx -> SaveServiceHelper.save(epbsModelMap.values().toArray(new DynamicObject[0])));
        } catch (Exception e) {
            logger.error(String.format("应用体系批量更新异常:%s", modelIds));
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }


    /**
     * 删除体系（应用体系批量删除）
     *
     * @param modelIds 应用体系模型Id集合
     */
    @Override
    public void deleteEpbsModel(Collection<Long> modelIds) {
        try {
            // Deletion runs in a named new transaction, apart from the caller's.
            TXUtils.requiresNew("epbs.deleteEpbsModel", tx -> this.doDeleteEpbsModel(modelIds));
        } catch (Exception e) {
            logger.error(String.format("应用体系批量删除异常:%s", modelIds));
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * 保存体系
     */
    private void saveEpbsModel(Long modelId, String appnum) {
        // Nothing is saved when the app has no model with this id.
        DynamicObject modelByApp = ModelUtil.loadAppModel(modelId, appnum);
        if (null == modelByApp) {
            return;
        }
        saveEpbsModel(toEpbsModelDyn(modelByApp, appnum), true);
    }


    /**
     * Inserts when no epbs_model row has this id; an existing row is updated only when needUpdate
     * is true, so false makes the call insert-only.
     */
    protected void saveEpbsModel(DynamicObject epbsModel, boolean needUpdate) {
        Long modelId = epbsModel.getLong("id");
        if (!QueryServiceHelper.exists("epbs_model", modelId)) {
            TXUtils.requiresNew(tx -> SaveServiceHelper.save(new DynamicObject[]{epbsModel}));
        } else if (needUpdate) {
            TXUtils.requiresNew(tx -> SaveServiceHelper.update(new DynamicObject[]{epbsModel}));
        }
    }

    protected void doDeleteEpbsModel(Collection<Long> modelIds) {
        DeleteServiceHelper.delete("epbs_model", new QFilter("id", "in", modelIds).toArray());
    }

    /**
     * Builds a new epbs_model object in which the appnum argument wins over the app model's own
     * field. Reference values are stored as their id, plain values as they are.
     */
    private DynamicObject toEpbsModelDyn(DynamicObject modelByApp, String appnum) {
        DynamicObject epbsModel = ORM.create().newDynamicObject("epbs_model");
        epbsModel.set(APPNUM, null != appnum ? appnum : modelByApp.get(APPNUM));
        for (String fieldKey : EpbsModelSaveFields.split(",")) {
            Object value = modelByApp.get(fieldKey);
            epbsModel.set(fieldKey, value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value);
        }
        return epbsModel;
    }

}
