/*
 * Adds the query inputs that SimpleDynamicTreeBuilder passes to QueryServiceHelper.queryDataSet:
 * entity id, selected fields, filters and ordering.
 */
package kd.epm.epbs.common.tree;

import kd.bos.orm.query.QFilter;

/**
 * @description: 构建动态树所准备的 Context
 */
public class DynamicTreeContext extends TreeContext{


    private QFilter[] qFilters;

    private String orderby;

    private String baseEntityId;

    /**
     * The builder reads id and parent from every row, and name or number depending on the show
     * type, so a replacement field list must still supply those columns.
     */
    private String selectFields = "id,parent,name,number";

    public DynamicTreeContext(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
