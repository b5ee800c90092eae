/*
 * Builds the model list for list pages and F7 pickers by querying each app's model entity, merging
 * the rows into one sorted, paged collection and tagging each row with how its permission is
 * controlled. Every overload ends in the five-argument getModelList, which first pulls any appnum
 * condition out of the filters with the two removeAppnumFilter methods and then reads allowed
 * model ids from ModelPermHelper for each app. The per-app DataSets are unioned, sorted, counted
 * and limited, and the merged DataSet is closed in a finally block.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ModelListHelper {

    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ModelListHelper.class);

    public static final String MODEL_APP_INFO = "model_app_info";
    public static final String APPNUM = "appnum";
    public static final String F7PARAMS = "f7params";

    /**
     * The %s slot is filled with each app's number, so every row carries a constant appnum column
     * that keeps apps apart after the union and lets the default sort group by app.
     */
    private static final String SelectFields = "'%s' as appnum,id,number,name,shownumber,description,modifier,modifytime,creator,createtime,status,enable,permcontrol,startfy,modifier.name as modifiername,datasource";
    private static final int MaxLimit = 100000;


    public static List<AppModelEnum> getAppModelByEnum() {
        return ModelUtil.getAppModelByEnum();
    }

    public static DynamicObjectCollection getModelList(List<QFilter> filters, String orderByExpr){
        return getModelList(0, MaxLimit, filters, orderByExpr, null).item1;
    }

    public static DynamicObjectCollection getModelList(int limit, List<QFilter> filters, String orderByExpr) {
        return getModelList(0, limit, filters, orderByExpr, null).item1;
    }

    /**
     * 获取体系列表数据
     * 分页：start/limit
     * 排序：appnum,createtime desc
     */
    public static Tuple<DynamicObjectCollection, Integer> getModelList(int start, int limit, List<QFilter> filters, String orderByExpr) {
        return getModelList(start, limit, filters, orderByExpr, null);
    }

    /**
     * Returns the page of rows plus the total count before paging. Null filters and a null f7Param
     * fall back to an empty list and default parameters, and a limit of 0 or below turns paging
     * off.
     */
    public static Tuple<DynamicObjectCollection, Integer> getModelList(int start, int limit, List<QFilter> filters, String orderByExpr, ModelF7Param f7Param) {
        if (null == filters) {
            filters = Collections.emptyList();
        }
        if (null == f7Param) {
            f7Param = ModelF7Param.newInstance();
        }
        List<AppModelEnum> allAppModel = ModelListHelper.getAppModelByEnum();
        boolean isLimitModel = f7Param.isLimitManager();
        // The appnum condition is taken out of the filters because each app entity is queried on
        // its own and tagged with its appnum; when none is found every app from the enum is used.
        List<String> appnums = removeAppnumFilter(filters);
        if (CollectionUtils.isEmpty(appnums)) {
            appnums = allAppModel.stream().map(e -> e.getAppType().getAppNum()).collect(Collectors.toList());
        }
        // F7 app codes narrow the set further: filter apps [A,B] with F7 apps [B,C] leave [B], and
        // disjoint lists leave nothing, giving an empty result with count 0.
        if (CollectionUtils.isNotEmpty(f7Param.getAppnums())) {
            appnums = CollectionUtils.intersection(f7Param.getAppnums(), appnums).stream().collect(Collectors.toList());
        }
        // Only the DynamicObjectType of this query is kept, taken from the first app's model
        // entity, so every output row shares one type whichever app it came from.
        DynamicObjectType dynamicObjectType = QueryServiceHelper.query(ModelUtil.getAppModelByEnum().get(0).getModelEntity(), SelectFields,filters.toArray(new QFilter[0]), null, 0).getDynamicObjectType();
        DynamicObjectCollection result = new DynamicObjectCollection(dynamicObjectType, null);
        int totalCount = 0;
        DataSet totalDataSet = null;
        Set<Long> allLimitModelIds = Sets.newHashSet();
        try {
            for (AppModelEnum appModel : allAppModel) {
                if (!appnums.contains(appModel.getAppType().getAppNum())) {
                    continue;
                }
                String selectFieldsByApp = String.format(SelectFields, appModel.getAppType().getAppNum());
                List<QFilter> appFilter = Lists.newArrayList(filters);
                appFilter.add(new QFilter("enable", "=", "1"));
                if (StringUtils.isNotEmpty(appModel.getReportType())) {
                    appFilter.add(new QFilter("reporttype", "=", appModel.getReportType()));
                }

                // In the combined mode these administrator-granted ids are also gathered across
                // apps so each row can be tagged afterwards.
                Set<Long> limitModelIds = ModelPermHelper.getLimitedModelListByUser(appModel, false, false);
                if (isLimitModel) {// 模型管理员授权
                    appFilter.add(new QFilter("id", "in", limitModelIds));
                } else { // 用户分配 + 模型管理员授权
                    Set<Long> perm = ModelPermHelper.getModelPermByUser(appModel.getAppType(), f7Param.getEntityNum(), "47150e89000000ac");
                    Set<Long> modelPermIds = new HashSet<>(perm);
                    modelPermIds.addAll(limitModelIds);
                    appFilter.add(new QFilter("id", "in", modelPermIds));
                    allLimitModelIds.addAll(limitModelIds);
                }

                DataSet dataSet = QueryServiceHelper.queryDataSet(
                        "ModelListHelper.getModelList." + appModel.name(),
                        appModel.getModelEntity(), selectFieldsByApp, appFilter.toArray(new QFilter[0]), null);
                // The first app's DataSet seeds the merge and later ones are unioned onto it; all
                // use the same select list.
                if (null == totalDataSet) {
                    totalDataSet = dataSet;
                } else {
                    totalDataSet = totalDataSet.union(dataSet);
                }
            }

            if (null != totalDataSet) {
                // The default order groups rows by app with the newest first inside each; a
                // caller's expression replaces it whole.
                String[] orderBys = "appnum,createtime desc".split(",");
                if (StringUtils.isNotEmpty(orderByExpr)) {
                    orderBys = orderByExpr.split(",");
                }
                totalDataSet = totalDataSet.orderBy(orderBys);
                // Counted on a copy so the sorted DataSet can still be paged and read afterwards.
                totalCount = totalDataSet.copy().count("id", false);
                if (limit > 0) {
                    // An out-of-range start falls back to the first page: with 30 rows, start 40
                    // and limit 20, rows 0 to 19 come back rather than nothing.
                    if (start >= totalCount) {
                        start = 0;
                    }
                    totalDataSet = totalDataSet.limit(start, limit);
                }

                totalDataSet.forEach(e -> {
                    DynamicObject d = new DynamicObject(dynamicObjectType);
                    for (IDataEntityProperty p : dynamicObjectType.getProperties()) {
                        d.set(p.getName(), e.get(p.getName()));
                    }
                    // 1-模型管理员控制，2-用户分配权限控制
                    String permcontrol = isLimitModel ? "1" : (allLimitModelIds.contains(e.getLong("id")) ? "1" : "2");
                    d.set("permcontrol", permcontrol);
                    result.add(d);
                });
            }
        } finally {
            if (null != totalDataSet) {
                totalDataSet.close();
            }
        }
        return Tuple.create(result, totalCount);
    }

    /**
     * Looks for an appnum filter at the top level and, failing that, inside each filter's nests,
     * stopping at the first match. A top-level match is removed from the passed list, which is
     * changed in place, and its nested conditions are added back as top-level filters so they
     * still apply. Returns the filter's value as app codes, or null when nothing matches.
     */
    private static List<String> removeAppnumFilter(List<QFilter> filters) {
        List<String> appnums = null;
        QFilter appnumFilter = filters.stream().filter(e -> isAppnum(e)).findFirst().orElseGet(() -> null);
        if (null == appnumFilter) { // 顶层没有，继续在nest中找
            for (QFilter filter : filters) {
                appnums = removeAppnumFilter(filter);
                if (null != appnums) {
                    break;
                }
            }
        } else {// 顶层找到了，进行处理
            appnums = (List<String>) appnumFilter.getValue();
            List<QFilter.QFilterNest> nests = appnumFilter.getNests(false);
            if (CollectionUtils.isNotEmpty(nests)) {
                List<QFilter> newFilterList = nests.stream().map(e -> e.getFilter()).collect(Collectors.toList());
                filters.addAll(newFilterList);
            }
            filters.remove(appnumFilter);
        }
        return appnums;
    }

    /**
     * Same depth-first search inside one filter's nests. A matching nest is detached, and its
     * child conditions are ANDed onto the parent filter so they are kept.
     */
    private static List<String> removeAppnumFilter(QFilter filter) {
        List<String> appnums = null;
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        QFilter.QFilterNest nest = nests.stream().filter(e -> isAppnum(e.getFilter())).findFirst().orElseGet(() -> null);
        if (null == nest) {
            List<QFilter> nestFilters = nests.stream().map(e -> e.getFilter()).collect(Collectors.toList());
            for (QFilter nestFilter : nestFilters) {
                appnums = removeAppnumFilter(nestFilter);
                if (null != appnums) {
                    break;
                }
            }
        } else { // 将子层的nest上移到父层
            appnums = (List<String>) nest.getFilter().getValue();
            List<QFilter.QFilterNest> childNests = nest.getFilter().getNests(false);
            if (CollectionUtils.isNotEmpty(childNests)) {
                childNests.stream().forEach(e -> filter.and(e.getFilter()));
            }
            nest.remove();
        }
        return appnums;
    }

    /**
     * Matches on the property name only, not the operator.
     */
    private static boolean isAppnum(QFilter e) {
        return Objects.equals(APPNUM, e.getProperty());
    }
}
