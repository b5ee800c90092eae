// Stand-in for the consuming app (bgmd): the parameter of its member F7 (list) and F8 (range picker)
// over its dimensions (bgmd_dimension) and members (bgmd_member).
package kd.epm.eb.common.f7;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public class BgmdMemberF7Parameter extends AbstractMemberF7Parameter {
    private static final long serialVersionUID = 1L;
    private static final String DIM_FIELDS = "id,number,name,membermodel";
    /** Scope codes and their captions: the member, its children, descendants, leaves, N levels. */
    public static final String[][] RANGES = {{"10", "成员本身"}, {"20", "直接下级"}, {"30", "成员及直接下级"},
            {"40", "所有下级"}, {"50", "成员及所有下级"}, {"60", "所有明细"}, {"170", "下级N层"}, {"180", "成员及下级N层"}};

    public BgmdMemberF7Parameter() {
    }

    public BgmdMemberF7Parameter(Long modelId, String dimensionNumber) {
        super(modelId, dimensionNumber);
    }

    @Override
    protected DynamicObject getDimension(Long modelId, String dimensionNumber) {
        return QueryServiceHelper.queryOne("bgmd_dimension", DIM_FIELDS,
                new QFilter("model", "=", modelId).and("number", "=", dimensionNumber).toArray());
    }

    @Override
    protected DynamicObject getDimension(Long dimensionId) {
        return QueryServiceHelper.queryOne("bgmd_dimension", DIM_FIELDS, new QFilter("id", "=", dimensionId).toArray());
    }

    @Override
    @JSONField(serialize = false)
    public DynamicObject getDimension() {
        return super.getDimension();
    }

    @Override
    @JSONField(serialize = false)
    public DynamicObject getRootMember() {
        return super.getRootMember();
    }

    @Override
    protected Set<Long> loadPermission() {
        return null;
    }

    @Override
    protected QFilter getSelectRangeFilter() {
        return new QFilter("id", "in", new ArrayList<>(getSelectRange().keySet()));
    }

    @Override
    protected boolean isMember(Long memberId) {
        return true;
    }

    @Override
    public String getCustomPropertyValueForm() {
        return "";
    }

    @Override
    public String getCustomPropertyForm() {
        return "";
    }

    @Override
    public boolean canShowCustomProperty() {
        return false;
    }

    @Override
    @JSONField(serialize = false)
    public List<ComboItem> getRangeItems() {
        List<ComboItem> items = new ArrayList<>(RANGES.length);
        for (String[] r : RANGES) {
            items.add(new ComboItem(new LocaleString(r[1]), r[0]));
        }
        return items;
    }

    @Override
    public boolean isView() {
        return false;
    }

    @Override
    public String getF7FormId() {
        return "epbs_memberf7list";
    }

    @Override
    public String getF8FormId() {
        return "epbs_memberrangef7";
    }
}
