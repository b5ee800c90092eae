// Stand-in for the consuming app (bgmd): its dimension page of the OLAP logs (olaplog.audit.plugin).
// Dimensions are those of the chosen dataset (else of the model) in dseq order; a field opens the
// member F7 list for single-select dimensions, else the member range F8, whose picked members are
// expanded by scope (10 the member, 20/30 children, 40/50 descendants, 60 leaves, 170/180 N levels;
// exclude leaves out leaf members). The cube is the model's number.
package kd.epm.eb.formplugin.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.f7.BgmdMemberF7Parameter;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.cache.MemberReader;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.formplugin.log.OlapDataLogDimPlugin;

public class BgmdOlapDataLogDimPlugin extends OlapDataLogDimPlugin {
    private static final String RANGE = "_range";

    @Override
    protected List<Dimension> getDimensionList() {
        QFilter f = new QFilter("model", "=", getModelId());
        if (getDataSetId() != 0L) {
            List<Long> ids = QueryServiceHelper.query("bgmd_dataset", "dimensions.fbasedataid.id",
                    new QFilter("id", "=", getDataSetId()).toArray()).stream().map(d -> d.getLong("dimensions.fbasedataid.id")).collect(Collectors.toList());
            f.and("id", "in", ids);
        }
        return QueryServiceHelper.query("bgmd_dimension", "id,number,name,membermodel", f.toArray(), "dseq").stream()
                .map(d -> new Dimension(d.getLong("id"), d.getString("number"), d.getString("name"), d.getString("membermodel")))
                .collect(Collectors.toList());
    }

    @Override
    protected Set<String> getSingleDims() {
        return QueryServiceHelper.query("bgmd_dimension", "number", new QFilter("model", "=", getModelId())
                .and("singleselect", "=", true).toArray()).stream().map(d -> d.getString("number")).collect(Collectors.toSet());
    }

    @Override
    protected void openF7(String f7Key, String dimNumber) {
        BgmdMemberF7Parameter p = new BgmdMemberF7Parameter(getModelId(), dimNumber);
        p.setVerifyPermission(false);
        if (getSingleDims().contains(dimNumber)) {
            p.setMultiSelect(false);
            List<?> ids = getMemberIdsFromCache(f7Key);
            if (ids != null) {
                Set<Long> picked = ids.stream().map(i -> Long.valueOf(String.valueOf(i))).collect(Collectors.toCollection(LinkedHashSet::new));
                p.setSelectIds(picked);
            }
            NewF7Utils.openF7(getView(), p, NewF7Utils.closeCallBack(this, f7Key));
            return;
        }
        p.setShowLevel(true);
        p.setShowExclude(true);
        Map<String, List<String>> range = getRange(f7Key);
        Map<Long, Integer> scopes = new LinkedHashMap<>();
        range.values().forEach(r -> {
            Long id = Long.valueOf(r.get(0));
            scopes.put(id, Integer.valueOf(r.get(3)));
            p.addRangeLevel(id, r.get(6) == null ? 0 : Integer.parseInt(r.get(6)));
            if ("1".equals(r.get(7))) {
                p.addExcludeMemberId(id);
            }
        });
        p.setSelectIds(scopes);
        NewF7Utils.openF8(getView(), p, NewF7Utils.closeCallBack(this, f7Key));
    }

    private Map<String, List<String>> getRange(String f7Key) {
        String s = getPageCache().get(f7Key + RANGE);
        return s == null ? new LinkedHashMap<>() : JSON.parseObject(s, new TypeReference<LinkedHashMap<String, List<String>>>() {
        });
    }

    @Override
    protected void f7ClosedCallBack(String f7Key, Object returnData) {
        if (!(returnData instanceof Map)) {
            super.f7ClosedCallBack(f7Key, returnData);
            return;
        }
        Map<String, List<String>> rows = (Map<String, List<String>>) returnData;
        Map<Long, DynamicObject> members = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        for (List<String> r : rows.values()) {
            names.add(r.get(2));
            for (DynamicObject m : expand(r)) {
                members.putIfAbsent(m.getLong("id"), m);
            }
        }
        getModel().setValue(f7Key, String.join(",", names));
        cacheMemberNumbers(f7Key, members.values().stream().map(m -> m.getString("number")).collect(Collectors.toList()));
        cacheMemberIds(f7Key, new ArrayList<>(members.keySet()));
        getPageCache().put(f7Key + RANGE, JSON.toJSONString(rows));
    }

    @Override
    public void clearMemberCache(String f7Key) {
        super.clearMemberCache(f7Key);
        getPageCache().remove(f7Key + RANGE);
    }

    /** The members one picked row stands for: id, number, name, scope, type, longnumber, level, exclude. */
    private List<DynamicObject> expand(List<String> r) {
        String fields = "id,number,level,isleaf,longnumber,dimension";
        DynamicObject m = QueryServiceHelper.queryOne("bgmd_member", fields, new QFilter("id", "=", Long.valueOf(r.get(0))).toArray());
        if (m == null) {
            return new ArrayList<>();
        }
        int scope = Integer.parseInt(r.get(3) == null ? "10" : r.get(3));
        int levels = r.get(6) == null ? 0 : Integer.parseInt(r.get(6));
        List<DynamicObject> res = new ArrayList<>();
        if (scope == 10 || scope == 30 || scope == 50 || scope == 180) {
            res.add(m);
        }
        if (scope != 10) {
            QFilter f = new QFilter("longnumber", "like", m.getString("longnumber") + "!%").and("model", "=", getModelId())
                    .and("dimension", "=", m.getLong("dimension"));
            if (scope == 20 || scope == 30) {
                f.and("level", "=", m.getInt("level") + 1);
            } else if (scope == 170 || scope == 180) {
                f.and("level", "<=", m.getInt("level") + Math.max(levels, 1));
            } else if (scope == 60) {
                f.and("isleaf", "=", true);
            }
            res.addAll(QueryServiceHelper.query("bgmd_member", fields, f.toArray(), "longnumber"));
        }
        if ("1".equals(r.get(7))) {
            res.removeIf(d -> d.getBoolean("isleaf"));
        }
        return res;
    }

    @Override
    protected Map<String, Set<String>> getMemberMap() {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        getDimMapping().forEach((f7Key, dim) -> {
            List<String> numbers = getMemberNumbersFromCache(f7Key);
            map.put(dim, numbers == null ? new HashSet<>() : new LinkedHashSet<>(numbers));
        });
        return map;
    }

    @Override
    protected String getCubeNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    @Override
    protected Member getMemberByNumber(String dimNumber, String memberNumber) {
        if (memberNumber == null) {
            return null;
        }
        DynamicObject m = QueryServiceHelper.queryOne("bgmd_member", "id,number,name", new QFilter("model", "=", getModelId())
                .and("dimension.number", "=", dimNumber).and("number", "=", memberNumber).toArray());
        return m == null ? null : new Member(m.getLong("id"), m.getString("number"), m.getString("name"));
    }
}
