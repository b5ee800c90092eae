package kd.epm.epbs.business.bd.commontype;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.FormConstant;

/**
 * Common types (epbs_commontype): records of one category within one app, kept in sequence order.
 */
public class CommonTypeHelper {

    public static QFilter getCommonQfilter(String category, String appnum) {
        return new QFilter("category", "=", category).and("appnum", "=", appnum);
    }

    public static DynamicObjectCollection query(QFilter filter) {
        return QueryServiceHelper.query(FormConstant.FORM_COMMONTYPE, "id,number,name,category,appnum,sequence",
                filter.toArray(), "sequence");
    }
}
