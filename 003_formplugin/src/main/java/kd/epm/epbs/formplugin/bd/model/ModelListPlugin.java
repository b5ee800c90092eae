/*
 * Lists models on a bill list whose data comes from ModelListHelper instead of the standard query.
 * beforeCreateListDataProvider installs a provider that pages through models using the list's
 * filters and sort order. It also passes an optional F7 parameter, deserialized from the form's
 * custom param "f7params". The same provider replaces the appnum column's combo items with the
 * apps from the app enum. After binding, the loaded rows are reduced to an id-to-appnum map and
 * stored in the page cache, and the isshowdisabled control is hidden once new data is created.
 */
package kd.epm.epbs.formplugin.bd.model;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IPCListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.model.ModelF7Param;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ModelListPlugin extends AbstractListPlugin implements ClickListener, IPCListPlugin {

    private static final String APPNUM = "appnum";

    /**
     * Page-cache key under which cacheListData stores the serialized id-to-appnum map of the rows
     * currently bound.
     */
    private static final String MODEL_APP_INFO = "model_app_info";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        BillList billList = this.getControl("billlistap");
        String f7ParamStr = (String) getView().getFormShowParameter().getCustomParam("f7params");
        // When the form was opened without f7params, or with an empty string, the provider passes
        // null as the F7 parameter to the helper.
        ModelF7Param f7Param = StringUtils.isNotEmpty(f7ParamStr) ? ObjectSerialUtil.deSerializedBytes(f7ParamStr) : null;

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // item1 is the requested page of rows and item2 the total count. Both are written
                // into the query result, so the list reports the helper's total rather than a
                // count of its own.
                Tuple<DynamicObjectCollection, Integer> result = ModelListHelper.getModelList(start, limit, getQFilters(), getOrderByExpr(),f7Param);
                this.getQueryResult().setCollection(result.item1);
                this.getQueryResult().setDataCount(result.item2);
                // If the requested start lies at or beyond the total, the current page index is
                // reset to 1. For example, start 20 with only 15 matching models after a filter
                // narrows the list.
                if(start >= result.item2) {
                    billList.getEntryState().setCurrentPageIndex(1);
                }
                return result.item1;
            }

            /**
             * 为业务应用下拉框设置下拉项：
             * 使用 ModelListHelper.getAppModelByEnum() 返回的业务应用标识和名称替换原有下拉项。
             */
            @Override
            public void setListFields(List<ListField> listFields) {
                // Only the field keyed appnum is rewritten; other list fields pass through
                // untouched.
                ListField listField = listFields.stream().filter(field -> Objects.equals(APPNUM,field.getKey())).
                        findFirst().orElseGet(()->null);
                if (null != listField) {
                    try {
                        // The field's source combo property is cloned, its items are replaced, and
                        // the clone is set back on the field.
                        ComboProp comboProp = (ComboProp)listField.getSrcFieldProp().clone();
                        comboProp.getComboItems().clear();
                        for (AppModelEnum appModel : ModelListHelper.getAppModelByEnum()) {
                            // Each item uses the app's number as value and its description as
                            // display text, in the order returned by getAppModelByEnum.
                            comboProp.getComboItems().add(new ValueMapItem(null, appModel.getAppType().getAppNum(),
                                    new LocaleString(appModel.getAppType().getDesc())));
                        }
                        listField.setSrcFieldProp(comboProp);
                    } catch (CloneNotSupportedException e) {
                        // A failed clone is rethrown as a business exception with an empty error
                        // code and the clone error's message.
                        throw new KDBizException(e, new ErrorCode("",e.getMessage()));
                    }
                }
                // Runs after the replacement, so the parent provider receives the rewritten field;
                // it also runs when no appnum field exists.
                super.setListFields(listFields);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"isshowdisabled"});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.cacheListData();
    }

    private void cacheListData() {
        Map<Long, String> infos = Maps.newHashMap();
        // Reads the rows the provider last placed in the query result, so the cache only covers
        // the page currently shown.
        DynamicObjectCollection list = ((BillList)this.getControl("billlistap")).getListModel().getQueryResult().getCollection();
        // A null or empty collection still stores an empty map; for a duplicate id, the last
        // appnum seen wins.
        if (CollectionUtils.isNotEmpty(list)) {
            for(DynamicObject model : list) {
                infos.put(model.getLong("id"), model.getString("appnum"));
            }
        }
        this.getPageCache().put(MODEL_APP_INFO, ObjectSerialUtil.toByteSerialized(infos));
    }
}
