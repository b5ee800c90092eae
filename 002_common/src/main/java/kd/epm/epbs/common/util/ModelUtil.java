/*
 * Looks up application models: it finds which model enums belong to installed applications, loads
 * model records by id from each application's own model entity, and loads dimension members keyed
 * by number. The installed applications come from the cached number list in AppUtils, and
 * AppModelEnum maps each app number to its model entity.
 */
package kd.epm.epbs.common.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.MemberReader;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class ModelUtil {

    public static final String ModelSelectFields = "id,number,name,shownumber,description,modifier,modifytime,creator,createtime,status,enable,datasource";

    public static List<AppModelEnum> getAppModelByEnum() {
        Set<String> apps = new HashSet<>(AppUtils.getAppNumsCache());
        // Keeps the enums whose application number is in the cached list and that name a model
        // entity, ordered by enum constant name; if none remain, a KDBizException is thrown.
        List<AppModelEnum> appModels = Arrays.stream(AppModelEnum.values())
                .filter(e -> apps.contains(e.getAppType().getAppNum()) && StringUtils.isNotEmpty(e.getModelEntity()))
                .sorted(Comparator.comparing(Enum::name))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(appModels)) {
            // 当前不存在应用，请先进行应用升级。
            throw new KDBizException(ResManager.loadKDString("当前不存在应用，请先进行应用升级。", "ModelUtil_2", "epm-epbs-common"));
        }
        return appModels;
    }

    public static DynamicObjectCollection queryEpbsModel(QFilter filter) {
        // Adds appnum to the shared field list; the collection loader below selects the list
        // without it.
        return QueryServiceHelper.query("epbs_model",
                ModelSelectFields + ",appnum",
                filter.toArray());
    }

    public static DynamicObject loadAppModel(Long modelId, String appnum) {
        AppModelEnum appModel = AppModelEnum.getByNumber(appnum);
        // When the app's enum names no model entity, the result is null, not an empty record.
        if (StringUtils.isEmpty(appModel.getModelEntity())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(modelId, appModel.getModelEntity());
    }

    public static List<DynamicObject> loadAppModel(Collection<Long> modelIds, String appnum) {
        AppModelEnum appModel = AppModelEnum.getByNumber(appnum);
        if (StringUtils.isEmpty(appModel.getModelEntity())) {
            return null;
        }
        return Arrays.stream(BusinessDataServiceHelper.load(appModel.getModelEntity(), ModelSelectFields,
                        new QFilter("id", "in", modelIds).toArray()))
                .collect(Collectors.toList());
    }

    public static AppTypeEnum getAppType(Long modelId) {
        return AppTypeEnum.getEnumByAppnum(MemberReader.findModelAppnumById(modelId));
    }

    public static Map<String, DynamicObject> getDimMemberDyn(Long modelId, Dimension dimension, Collection memberNums) {
        List<QFilter> memberFilters = new ArrayList<>(4);
        memberFilters.add(new QFilter("model", "=", modelId));
        // With fewer than 100 numbers the query filters by number. At 100 or more that filter is
        // dropped, so asking for 150 numbers returns every member of the dimension in the model,
        // not just those 150.
        if (memberNums.size() < 100) {
            memberFilters.add(new QFilter("number", "in", memberNums));
        }
        memberFilters.add(new QFilter("dimension", "=", dimension.getId()));

        // Records come from the cached loader of the dimension's member entity; when two records
        // share a number, the first one read is kept.
        return BusinessDataServiceHelper.loadFromCache(dimension.getMemberTreemodel(),
                        "id,number,name",
                        memberFilters.toArray(new QFilter[0]))
                .values().stream()
                .collect(Collectors.toMap(doj -> doj.getString("number"), doj -> doj, (k1, k2) -> k1));
    }

    public static String getMemberInfoStr(String memberNumber, DynamicObject memberDoj) {

        if (StringUtils.isEmpty(memberNumber)) {
            return "";
        }
        String name = memberDoj != null ? memberDoj.getString("name") : null;

        // Example: "A01" with a member named Cash gives "A01,Cash"; with no member, or a member
        // without a name, it gives "A01,".
        return Joiner.on(",").join(memberNumber, null != name ? name : "");
    }

}
