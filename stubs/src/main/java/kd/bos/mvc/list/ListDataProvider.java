// Stand-in for the host API: supplies the rows of a list from its entity.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String selectFields = "id";
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public void init(String entityId, String selectFields, List<QFilter> qFilters, String orderByExpr) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.qFilters = qFilters;
        this.orderByExpr = orderByExpr;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public void setListFields(List<ListField> listFields) {
    }

    /** Rows of a page as a list shows them: entry fields one row per entry row, multi-basedata fields as collections. */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        List<String> plain = new ArrayList<>();
        List<String> mul = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            (type.getProperty(f.trim()) instanceof MulBasedataProp ? mul : plain).add(f.trim());
        }
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, String.join(",", plain), qFilters.toArray(new QFilter[0]), orderByExpr);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && (limit <= 0 || i < start + limit); i++) {
            page.add(all.get(i));
        }
        if (!mul.isEmpty() && !page.isEmpty()) {
            Object[] ids = page.stream().map(DynamicObject::getPkValue).distinct().toArray();
            Map<String, DynamicObject> byId = new HashMap<>();
            for (DynamicObject d : BusinessDataServiceHelper.load(entityId, "id," + String.join(",", mul), new QFilter[]{new QFilter("id", "in", ids)})) {
                byId.put(String.valueOf(d.getPkValue()), d);
            }
            for (DynamicObject row : page) {
                DynamicObject d = byId.get(String.valueOf(row.getPkValue()));
                mul.forEach(m -> row.set(m, d == null ? null : d.getDynamicObjectCollection(m)));
            }
        }
        queryResult.setDataCount(all.size());
        queryResult.setCollection(page);
        return page;
    }
}
