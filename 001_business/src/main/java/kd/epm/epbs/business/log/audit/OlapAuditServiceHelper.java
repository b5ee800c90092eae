/*
 * Turns audit query conditions into an Elasticsearch search body and maps the hits back to
 * AuditLogBill rows. search clamps the paging and checks that the store is alive. It then sends
 * the body from buildQuery to the index of the model's app and reads the hits and the total.
 * toBills resolves user names and dimension members in batches, one query per set of distinct
 * values, before it builds each bill. Member numbers pass through the param's IOlapLogListFunction
 * when one is set, in both the collecting pass and the filling pass, so both passes see the same
 * number.
 */
package kd.epm.epbs.business.log.audit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.constant.ParamSettingConstant;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 审计日志：查询审计库（Elasticsearch）中体系的多维数据修改记录。
 * 每条记录一个文档，索引 epbs_olap_audit_&lt;应用编码&gt;：
 * {"eventid","modelid","cube","userid","ip","optype","optime":"yyyy-MM-dd HH:mm:ss","value","members":{维度编码:成员编码}}
 */
@ApiTest(value = "审计日志接口", feature = ApiTestFeatureEnum.LOG)
public class OlapAuditServiceHelper {
    private static final Log log = LogFactory.getLog(OlapAuditServiceHelper.class);
    public static final String INDEX_PREFIX = "epbs_olap_audit_";
    /** Key of the audit switch in the JSON value of parameter EPM001. */
    public static final String OPEN_DATALOG = "opendatalog";
    public static final int DEFAULT_SIZE = 100;
    /** The store answers at most this many hits past from (from + size). */
    public static final int MAX_WINDOW = 10000;

    private OlapAuditServiceHelper() {
    }

    /**
     * Whether the model has the audit log switched on: parameter EPM001 (model value, else the
     * common one) holds {"opendatalog": true}.
     */
    public static boolean isOpenAudit(Long modelId) {
        // A null model id is looked up as 0. In a map value, a missing key becomes the text "null"
        // and reads as false. A top-level value counts only when it is a Boolean, so a string
        // "true" reads as off.
        Object v = ParamSettingService.queryParamSetting(modelId == null ? 0L : modelId, ParamSettingConstant.EPM001);
        if (v instanceof Map) {
            return Boolean.parseBoolean(String.valueOf(((Map<?, ?>) v).get(OPEN_DATALOG)));
        }
        return v instanceof Boolean && (Boolean) v;
    }

    public static String getIndex(Long modelId) {
        // One index per app: every model of the app shares it, and the modelid term in buildQuery
        // separates the models.
        return INDEX_PREFIX + ModelUtil.getAppType(modelId).getAppNum();
    }

    /**
     * Page (from 1) of the audit records matching the conditions, newest first unless sorted by
     * time ascending. A page below 1 counts as 1; a size of 0 or less takes DEFAULT_SIZE, and the
     * window from + size is kept within MAX_WINDOW. When the store cannot be reached the page is
     * empty and carries the message.
     */
    @ApiTestMethod("审计日志查询")
    public static Page<AuditLogBill> search(AuditLogQueryParam param, @ApiTestParam("页码") int page,
                                            @ApiTestParam("每页条数") int size) {
        int p = Math.max(page, 1);
        int s = size <= 0 ? DEFAULT_SIZE : Math.min(size, MAX_WINDOW);
        int from = (p - 1) * s;
        // The page starts past the window, so an empty page with total 0 is returned without
        // querying the store.
        if (from >= MAX_WINDOW) {
            return new Page<>(Collections.emptyList(), 0L, s);
        }
        s = Math.min(s, MAX_WINDOW - from);
        ElasticSearchService es = ElasticSearchService.getInstance();
        // Checked on every search, so an unreachable store gives a failed page with the configured
        // error instead of an exception.
        if (!es.checkEsAlive()) {
            return Page.fail(s, ElasticSearchService.getEsConfigError());
        }
        JSONObject res;
        try {
            res = es.search(getIndex(param.getModelId()), buildQuery(param, from, s));
        } catch (RuntimeException e) {
            log.error("audit search failed", e);
            return Page.fail(s, e.getMessage());
        }
        JSONObject hits = res.getJSONObject("hits");
        // A response without hits gives an empty list, and the loop guard covers that case.
        JSONArray list = hits == null ? null : hits.getJSONArray("hits");
        List<JSONObject> docs = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            docs.add(list.getJSONObject(i).getJSONObject("_source"));
        }
        // The total may be an object with a "value" field or a plain number. With neither, the
        // count falls back to the number of documents on this page.
        Object total = hits == null ? null : hits.get("total");
        long count = total instanceof JSONObject ? ((JSONObject) total).getLongValue("value")
                : total instanceof Number ? ((Number) total).longValue() : docs.size();
        return new Page<>(toBills(param, docs), count, s);
    }

    /**
     * The search body: model, cube (when filtered by cube), optime within start and end, users,
     * operation types (comma list), and for each dimension with members the members it must hold;
     * sorted by optime and paged by from/size.
     */
    public static JSONObject buildQuery(AuditLogQueryParam param, int from, int size) {
        // All clauses share one bool filter, so a document must match every condition. The model
        // term is always present.
        JSONArray filter = new JSONArray();
        filter.add(term("modelid", param.getModelId()));
        // The cube term applies only when the cube flag is on and a cube number is given.
        // Otherwise all cubes of the model match.
        if (param.isFilterCube() && StringUtils.isNotEmpty(param.getCubeNumber())) {
            filter.add(term("cube", param.getCubeNumber()));
        }
        JSONObject range = new JSONObject();
        // Both bounds are inclusive and formatted by DateTimeUtils.format. The range is added only
        // when at least one bound is set.
        if (param.getStartTime() != null) {
            range.put("gte", DateTimeUtils.format(param.getStartTime()));
        }
        if (param.getEndTime() != null) {
            range.put("lte", DateTimeUtils.format(param.getEndTime()));
        }
        if (!range.isEmpty()) {
            filter.add(new JSONObject().fluentPut("range", new JSONObject().fluentPut("optime", range)));
        }
        if (param.getUserIds() != null && param.getUserIds().length > 0) {
            // The user ids come as a primitive array and are boxed into a list for the terms
            // clause.
            filter.add(terms("userid", Arrays.stream(param.getUserIds()).boxed().collect(Collectors.toList())));
        }
        if (StringUtils.isNotEmpty(param.getTransactionTag())) {
            // Empty pieces are dropped. For example ",add,,del" gives [add, del], and a tag of
            // only commas adds no optype clause.
            List<String> types = Arrays.stream(param.getTransactionTag().split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            if (!types.isEmpty()) {
                filter.add(terms("optype", types));
            }
        }
        if (param.getDimMemberMap() != null) {
            // Each dimension with members adds its own terms clause on members.<dim>. A document
            // matches when its member for that dimension is any listed one, and all dimensions
            // must match. The dimension key is used as given, without changing its case.
            param.getDimMemberMap().forEach((dim, members) -> {
                if (members != null && !members.isEmpty()) {
                    filter.add(terms("members." + dim, new ArrayList<>(members)));
                }
            });
        }
        // Sorted on optime, descending unless ascending is asked. from and size come already
        // clamped by search.
        return new JSONObject().fluentPut("query", new JSONObject().fluentPut("bool", new JSONObject().fluentPut("filter", filter)))
                .fluentPut("sort", new JSONArray(Collections.singletonList(new JSONObject().fluentPut("optime",
                        new JSONObject().fluentPut("order", param.isSortByTimeAsc() ? "asc" : "desc")))))
                .fluentPut("from", from).fluentPut("size", size);
    }

    private static JSONObject term(String field, Object value) {
        return new JSONObject().fluentPut("term", new JSONObject().fluentPut(field, value));
    }

    private static JSONObject terms(String field, List<?> values) {
        return new JSONObject().fluentPut("terms", new JSONObject().fluentPut(field, values));
    }

    private static List<AuditLogBill> toBills(AuditLogQueryParam param, List<JSONObject> docs) {
        // Distinct non-null user ids are collected so that all names load in one bos_user query.
        Set<Long> userIds = docs.stream().map(d -> d.getLong("userid")).filter(IDUtils::isNotNull).collect(Collectors.toSet());
        Map<Long, String> userNames = new HashMap<>();
        if (!userIds.isEmpty()) {
            QueryServiceHelper.query("bos_user", "id,name", new QFilter("id", "in", userIds).toArray())
                    .forEach(u -> userNames.put(u.getLong("id"), u.getString("name")));
        }
        IOlapLogListFunction function = param.getFunction();
        List<Dimension> dims = param.getDimensionList() == null ? Collections.emptyList() : param.getDimensionList();
        Map<String, Map<String, DynamicObject>> memberDyns = new HashMap<>();
        // For each dimension, the distinct member numbers of all documents are gathered and loaded
        // in one call. A dimension with no members stores an empty map and skips the call.
        for (Dimension dim : dims) {
            Set<String> numbers = new HashSet<>();
            for (JSONObject d : docs) {
                String m = member(d, dim.getNumber(), function);
                if (m != null) {
                    numbers.add(m);
                }
            }
            memberDyns.put(dim.getNumber(), numbers.isEmpty() ? Collections.emptyMap() : ModelUtil.getDimMemberDyn(param.getModelId(), dim, numbers));
        }
        List<AuditLogBill> bills = new ArrayList<>(docs.size());
        // One SimpleDateFormat per call, because the class is not thread-safe and must not be
        // shared across threads.
        SimpleDateFormat fmt = new SimpleDateFormat(DateTimeUtils.DATETIME_PATTERN);
        for (JSONObject d : docs) {
            AuditLogBill bill = new AuditLogBill();
            bill.setEventId(d.getString("eventid"));
            Long userId = d.getLong("userid");
            // Falls back to the user id as text when no name was found, and to null when the
            // document has no user id.
            bill.setUserDy(userNames.getOrDefault(userId, userId == null ? null : String.valueOf(userId)));
            bill.setIp(d.getString("ip"));
            bill.setOperateType(d.getString("optype"));
            // An unparseable optime is logged and the bill's time stays null, so one bad document
            // does not fail the page.
            try {
                String time = d.getString("optime");
                bill.setOperateTime(time == null ? null : fmt.parse(time));
            } catch (ParseException e) {
                log.error("bad optime " + d.getString("optime"));
            }
            bill.setNewValue(d.getString("value"));
            for (Dimension dim : dims) {
                String m = member(d, dim.getNumber(), function);
                // Every dimension has an entry in memberDyns from the loop above. The member
                // object is null when the document lacks the member or when the lookup did not
                // return it.
                bill.getDimMemberToDojMap().put(dim.getNumber().toLowerCase(java.util.Locale.ROOT),
                        ModelUtil.getMemberInfoStr(m, m == null ? null : memberDyns.get(dim.getNumber()).get(m)));
            }
            bills.add(bill);
        }
        return bills;
    }

    private static String member(JSONObject doc, String dim, IOlapLogListFunction function) {
        // Returns null when the document has no members or lacks the dimension. The function is
        // applied only to a non-null number.
        JSONObject members = doc.getJSONObject("members");
        String m = members == null ? null : members.getString(dim);
        return m != null && function != null ? function.dealMemberNumber(dim, m) : m;
    }
}
