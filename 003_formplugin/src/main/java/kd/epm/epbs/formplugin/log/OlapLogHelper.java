/*
 * Static helpers for OLAP logs: one expands per-dimension member lists into every member
 * combination, the other finds a model's dataset numbered "default".
 */
package kd.epm.epbs.formplugin.log;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc  OLAP日志工具
 */
public class OlapLogHelper {
    protected static final Log log = LogFactory.getLog(OlapLogHelper.class);

    /**
     * 将多个维度的成员列表汇集成一组一组的笛卡尔结果.
     * 例：{"Y":[a,b], "I":[c,d,f], "ACCOUNT": [g,h,i]} -->
     *      [{"Y":a,"I":c,"ACCOUNT":g},{"Y":a,"I":c,"ACCOUNT":h},...]
     * @param dimMemberMap 维度与成员列表的map
     * @return  [{"Y":a,"I":c,"ACCOUNT":g},{"Y":a,"I":c,"ACCOUNT":h},...]
     */
    public static List<Map<String, String>> cartesianDimMember(Map<String, List<String>> dimMemberMap) {
        // Each member is tagged as dimension + "@@" + member, so every element of Guava's
        // cartesian product can be split back into a pair. For example, {Y:[a,b], I:[c]} gives
        // [{Y=a,I=c}, {Y=b,I=c}]. An empty member list yields no combinations, while an empty
        // input map yields a single empty map.
        String sep = "@@";
        List<List<String>> list = Lists.newArrayListWithExpectedSize(dimMemberMap.size());
        for(Map.Entry<String, List<String>> entry : dimMemberMap.entrySet()) {
            list.add(entry.getValue().stream().map(e-> Joiner.on(sep).join(entry.getKey(),e)).collect(Collectors.toList()));
        }
        return Lists.cartesianProduct(list).stream().map(e -> e.stream().collect(Collectors.toMap(e1 -> e1.split(sep)[0], e1 -> e1.split(sep)[1]))).collect(Collectors.toList());
    }

    /**
     * 取得 模型默认数据集
     * @param modelId
     * @param entityId
     */
    public static Long getDefaultDatasetId(Long modelId, String entityId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", "default");
        DynamicObject datasetDoj = QueryServiceHelper.queryOne(entityId, "id", qFilter.toArray());

        // queryOne gives null when no dataset matches, so the caller receives a null id.
        return null != datasetDoj? datasetDoj.getLong("id") : null;
    }
}
