/*
 * Supplies fuzzy-search suggestions for a model base-data field. handleData asks ModelListHelper
 * for the first page of models, narrowed by the field's own search filters and by the F7 parameter
 * given to the constructor. It hands the rows back to the event as lists of id, show number and
 * name.
 */
package kd.epm.epbs.formplugin.bd.model;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelF7Param;
import kd.epm.epbs.business.bd.model.ModelListHelper;

public class ModelFuzzySearchListener implements BasedataFuzzySearchListener {
    /**
     * Passed unchanged to every ModelListHelper.getModelList call, so suggestions follow the same
     * F7 constraints as the picker that created this listener.
     */
    private ModelF7Param f7Param;

    public ModelFuzzySearchListener(ModelF7Param f7Param) {
        this.f7Param = f7Param;
    }


    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        List<Object> queryData = getModelListByFuzzySearch(basedataFuzzySearchEvent);
        basedataFuzzySearchEvent.setQueryData(queryData);
    }


    private List<Object> getModelListByFuzzySearch(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) basedataFuzzySearchEvent.getSource();
        // Suggestions start at offset 0 and are capped at ten rows, with no sort expression.
        int limit = 10;
        // When the field has no search filter, an empty list is passed instead of null, so the
        // helper always receives a list.
        List<QFilter> filters = null != basedataEdit.getSearchFilter()
                ? Lists.newArrayList(basedataEdit.getSearchFilter()) : Collections.emptyList();
        Tuple<DynamicObjectCollection, Integer> result = ModelListHelper.getModelList(0, limit, filters, null, this.f7Param);
        List<Object> queryData = Lists.newArrayList();
        for (DynamicObject model : result.item1) {
            // Each suggestion is a three-element list in the fixed order id, shownumber, name.
            queryData.add(Arrays.asList(model.getString("id"), model.getString("shownumber"), model.getString("name")));
        }
        return queryData;
    }
}
