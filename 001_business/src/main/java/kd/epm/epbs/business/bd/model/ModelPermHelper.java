/*
 * Works out which models the current user may see by two routes: grants made by model
 * administrators, read from each app's permission entity and cached per thread, and user-assigned
 * permissions fetched from the app's own business service. ModelListHelper combines both when
 * building model lists.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppBizServiceEnum;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppModelPermEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.mservice.AppBizServiceHelper;

public class ModelPermHelper {

    /**
     * True as soon as any app gives the current user at least one administrator-granted model.
     */
    public static boolean getLimitedModelListByUser() {
        for (AppModelEnum appModel : ModelListHelper.getAppModelByEnum()) {
            if (!getLimitedModelListByUser(appModel, false, false).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Apps without a permission entity yield an empty set. Otherwise the result is cached in
     * ThreadCache under a key of user id, entity name and app number, so repeated calls in one
     * thread query only once.
     */
    public static Set<Long> getLimitedModelListByUser(AppModelEnum appModel, Boolean ifCheckManager, Boolean isCheckStatus) {
        final long userId = RequestContext.get().getCurrUserId();
        final String entityname = appModel.getModelPermEntity();
        if (StringUtils.isEmpty(entityname)) {
            return Collections.emptySet();
        }
        return ThreadCache.get("limit_model_" + userId + "_" + entityname + "_" + appModel.getAppType().getAppNum(), () -> {
            Set<Long> modelIds = new HashSet<>();
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            // The user's own id joins the group ids so grants made directly to the user match as
            // well as grants to the user's groups.
            groupIds.add(userId);
            QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
            filter.and("model.reporttype", "=", appModel.getReportType());
            DynamicObjectCollection dys = QueryServiceHelper.query(entityname, "model.id", new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(dys)) {
                // Rows whose model id is 0 are dropped.
                modelIds = dys.stream().filter(dy -> dy.getLong("model.id") != 0L).map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
            }
            return modelIds;
        });
    }

    /**
     * Returns permission rows for the given models, or an empty collection when the app has no
     * permission entity.
     */
    public static DynamicObjectCollection getLimitedModelList(AppModelEnum appModel, List<Long> modelIds) {
        final String entityname = appModel.getModelPermEntity();
        if (StringUtils.isEmpty(entityname)) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("model.id", "in", modelIds);
        return QueryServiceHelper.query(entityname, "id,model.id,username", new QFilter[]{filter});
    }

    public static Set<Long> getAdminModelByUser(Long userId) {
        // Cached per thread and user; zero model ids are dropped.
        return ThreadCache.get("admin_model_" + userId, () -> {
            QFilter filter = new QFilter("user", "=", userId);
            DynamicObjectCollection dys = QueryServiceHelper.query("epbs_model_admin", "model_id", new QFilter[]{filter});
            return dys.stream().map(dy -> dy.getLong("model_id")).filter(modelId -> modelId != 0L).collect(Collectors.toSet());
        });
    }

    /**
     * 获取当前用户有权限的体系集合
     */
    public static Set<Long> getModelPermByUser(AppTypeEnum appType, String entityNum, String permItemId){
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(4);
        // An entity number unknown to AppModelPermEnum yields an empty set; a known one is swapped
        // for the app-specific entity number when the enum maps this app, and passed as given
        // otherwise.
        AppModelPermEnum permEnum = AppModelPermEnum.getEnum(entityNum);
        if (null == permEnum) {
            return Collections.emptySet();
        }
        entityNum = (null != permEnum && permEnum.getAppEntityNum().containsKey(appType)) ? permEnum.getAppEntityNum().get(appType) : entityNum; // 传实体编码
        param.put("userId", RequestContext.get().getCurrUserId());
        param.put("entityNum", entityNum);
        param.put("permItemId", permItemId);
        // The app's business service answers the QueryModelPerm request; a missing result or
        // missing data counts as no permission.
        EpbsContext<Set<Long>> result = AppBizServiceHelper.invokeBizService(appType, new EpbsContext(AppBizServiceEnum.QueryModelPerm.name(), param));
        if (null == result || null == result.getData()) {
            return Collections.emptySet();
        } else {
            return result.getData();
        }
    }

}
