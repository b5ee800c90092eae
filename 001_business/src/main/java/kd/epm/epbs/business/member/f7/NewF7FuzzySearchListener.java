package kd.epm.epbs.business.member.f7;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

/**
 * Fuzzy search of a member field shown through a view: the view's member ids within the F7
 * parameter's filters, matched against the field's search filter on the member entity.
 */
public class NewF7FuzzySearchListener implements BasedataFuzzySearchListener {
    private static final int LIMIT = 10;
    private final AbstractMemberF7Parameter f7Param;

    private NewF7FuzzySearchListener(AbstractMemberF7Parameter f7Param) {
        this.f7Param = f7Param;
    }

    public static NewF7FuzzySearchListener getInstance(AbstractMemberF7Parameter f7Param) {
        return new NewF7FuzzySearchListener(f7Param);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent event) {
        BasedataEdit edit = (BasedataEdit) event.getSource();
        List<QFilter> filters = f7Param.listFilter().toList();
        Set<Long> memberIds = QueryServiceHelper.query(f7Param.getEntityNumber(), "memberid",
                filters.toArray(new QFilter[0])).stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
        memberIds.add(0L);
        QFilter qf = new QFilter("id", "in", memberIds);
        if (edit.getSearchFilter() != null) {
            qf.and(edit.getSearchFilter());
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(f7Param.baseEntityNumber(), "id,number,name",
                qf.toArray(), f7Param.getOrderBy(), LIMIT);
        // Each hit is a list of id, number and name, as the field's lookup expects.
        event.setQueryData(rows.stream().map(e -> (Object) Arrays.asList(e.getString("id"), e.getString("number"),
                e.getString("name"))).collect(Collectors.toList()));
    }
}
