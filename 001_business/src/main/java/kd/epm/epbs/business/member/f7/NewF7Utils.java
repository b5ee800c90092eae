/*
 * Opens member-selection dialogs, either from a base-data field's before-select event or directly
 * from a form view. The static openF7 and openF8 methods hand off to the shared F7 and F8
 * instances. F8 reuses all of F7's opening logic and changes only the kind of show parameter and
 * the form id. Each path validates the parameter and serializes it into the show parameter's
 * custom params. It then applies modal sizing, preselects rows from the parameter's ids, and
 * replaces the list filters with the parameter's own filter and order.
 */
package kd.epm.epbs.business.member.f7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.IDUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 参照类,支持F8
 *
 */
@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public abstract class NewF7Utils {

    private static final Log log = LogFactory.getLog(NewF7Utils.class);

    // open applies its extra view-mode or root filtering only when the event's source method
    // equals one of these three names.
    private static final String F7_LOOKUP_LIST = "getLookUpList";
    private static final String F7_SET_BY_ID = "setItemByIdFromClient";
    private static final String F7_SET_BY_NUM = "setItemByNumber";

    // Both instances hold no fields, so one of each serves every caller; F8 differs from F7 only
    // through the two protected hooks it overrides.
    protected static final F7 F7 = new F7();

    protected static final F8 F8 = new F8();


    /**
     * 基础场景
     */
    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull AbstractMemberF7Parameter f7Param) {
        // With no callback passed, dealListShowParameter leaves any callback already on the
        // event's show parameter in place.
        F7.open(evt, f7Param, null);
    }

    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull AbstractMemberF7Parameter f7Param, CloseCallBack closeCallBack) {
        F7.open(evt, f7Param, closeCallBack);
    }

    public static void openF7(@NotNull IFormView view, @NotNull AbstractMemberF7Parameter f7Param,
                              @NotNull CloseCallBack closeCallBack) {
        F7.open(view, f7Param, closeCallBack);
    }


    /**
     * F8
     */
    public static void openF8(@NotNull BeforeF7SelectEvent evt, @NotNull AbstractMemberF7Parameter f7Param) {
        f7Param.initF8();
        // The event path reuses the event's own list show parameter, so for F8 only getShowFormId
        // takes effect here and getShowParameter is not called.
        F8.open(evt, f7Param, null);
    }

    public static void openF8(@NotNull IFormView view, @NotNull AbstractMemberF7Parameter f7Param,
                              @NotNull CloseCallBack closeCallBack) {
        // The function type must be set before open, because open serializes the parameter and
        // later changes would not reach the dialog.
        f7Param.setFunctionType(AbstractMemberF7Parameter.SHOW_RANGE);
        F8.open(view, f7Param, closeCallBack);
    }


    private static void dealListShowParameter(@NotNull FormShowParameter showParameter,
                                              @NotNull AbstractMemberF7Parameter f7Param,
                                              CloseCallBack closeCallBack) {
        // Serialization happens here, after open has loaded the selected ids, so the dialog
        // receives them; the class name is stored alongside because the JSON alone does not record
        // which subclass produced it.
        String f7ParamStr = JSON.toJSONString(f7Param);
        log.info("f7Parameter-" + f7ParamStr);
        showParameter.setCustomParam("Member_F7_Param", f7ParamStr);
        showParameter.setCustomParam("Member_F7_Param_ClassName", f7Param.getClass().getTypeName());

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        // List-only options; a plain FormShowParameter, as F8 builds in the view path, gets just
        // the modal type, hidden title, callback and size.
        if (showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).setLookUp(true);
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());
        }

        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }

        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        if (showParameter instanceof ListShowParameter) {
            // Preselection runs last, after multi-select has been set from the same parameter, so
            // the row count matches the selection mode.
            dealSelectRows((ListShowParameter) showParameter, f7Param);
        }
    }

    // A lighter variant for callers with their own parameter: only the hidden title and the
    // 1200x750 size, with no custom params, modal type or callback.
    public static void dealListShowParameter(@NotNull FormShowParameter parameter) {
        parameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        parameter.getOpenStyle().setInlineStyleCss(css);
    }

    private static void dealSelectRows(ListShowParameter showParameter,
                                       AbstractMemberF7Parameter f7Param) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        // Rows are cleared first so the preselection reflects only the parameter's ids; in
        // single-select mode only the first element of selectedListRows is kept.
        selectedRows.clear();
        if (f7Param.getSelectIds() != null && !f7Param.getSelectIds().isEmpty()) {
            if (f7Param.isMultiSelect()) {
                selectedRows.addAll(f7Param.selectedListRows());
            } else {
                selectedRows.add(f7Param.selectedListRows().get(0));
            }
        }
    }

    public static void dealSelectRows(ListShowParameter showParameter,
                                      BeforeF7SelectEvent event) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        // Only a single DynamicObject value preselects a row; a collection value or an empty field
        // leaves the selection empty.
        if (event.getOriginalValue() instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) event.getOriginalValue();
            selectedRows.add(new ListSelectedRow(obj.getLong("id")));
        }
    }

    public static void cantSelectRoot(@NotNull List<QFilter> filters, @NotNull AbstractMemberF7Parameter f7Param) {
        if (!f7Param.isCanSelectRoot()) {
            // The member whose number equals the dimension number is treated as the root and
            // filtered out of the list.
            filters.add(new QFilter("number", "!=", f7Param.getDimensionNumber()));
        }
    }

    public static CloseCallBack closeCallBack(IFormPlugin plugin, String actionId) {
        return new CloseCallBack(plugin, actionId);
    }

    private static void loadFromBaseDataEdit(AbstractMemberF7Parameter f7Param, Object value) {
        if (f7Param == null || value == null) {
            return;
        }

        // A linked set keeps first-seen order and drops repeats, e.g. collection rows with
        // fbasedataid_id 7, 3, 7 give {7, 3}.
        Set<Long> ids = Sets.newLinkedHashSet();

        if (value instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) value;
            for (ListSelectedRow row : rows) {
                ids.add(IDUtils.toLong(row.getPrimaryKeyValue()));
            }
        } else if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getLong("id"));
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection objs = (DynamicObjectCollection) value;
            for (DynamicObject obj : objs) {
                // Rows of a multi-value base-data collection carry the referenced id in
                // fbasedataid_id, not in id.
                ids.add(obj.getLong("fbasedataid_id"));
            }
        } else if (value instanceof Long) {
            ids.add((Long) value);
        }

        // Ids are replaced only when some were found, so an empty or unrecognized value type keeps
        // whatever ids the parameter already had.
        if (!ids.isEmpty()) {
            f7Param.setSelectIds(ids);
        }

    }


    // Performs the opening; subclasses choose the show parameter type and form id through
    // getShowParameter and getShowFormId.
    public static class F7 {

        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull AbstractMemberF7Parameter f7Param) {
            open(evt, f7Param, null);
        }

        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull AbstractMemberF7Parameter f7Param,
                         CloseCallBack closeCallBack) {
            f7Param.check();

            // Events from other controls return early and leave the event's show parameter
            // untouched.
            if (!(evt.getSource() instanceof BasedataEdit)) {
                return;
            }

            BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();

            // 加载初始化数据
            loadFromBaseDataEdit(f7Param, evt.getOriginalValue());

            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.setFormId(getShowFormId(f7Param));

            dealListShowParameter(showParameter, f7Param, closeCallBack);

            // 设置 filter
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            // Clearing discards filters set earlier on the event; the field's own search filter is
            // added back below.
            filters.clear();

            // 按照参数类的过滤条件过滤,原有过滤条件已清除
            filters.addAll(f7Param.listFilter().toList());

            if (basedataEdit.getSearchFilter() != null)
                filters.add(basedataEdit.getSearchFilter());

            showParameter.getListFilterParameter().setOrderBy(f7Param.getOrderBy());

            // For these source methods, view mode narrows results further; otherwise only the root
            // exclusion is added.
            if (F7_LOOKUP_LIST.equals(evt.getSourceMethod()) || F7_SET_BY_ID.equals(evt.getSourceMethod())
                    || F7_SET_BY_NUM.equals(evt.getSourceMethod())) {
                if (f7Param.isView()) {
                    if (F7_LOOKUP_LIST.equals(evt.getSourceMethod())) {
                        filters.clear();
                        // All earlier filters are replaced by id = 0, and matching for typed input
                        // is handed to the fuzzy search listener registered next.
                        filters.add(new QFilter("id", "=", 0L));
                        basedataEdit.addBasedataFuzzySearchListener(NewF7FuzzySearchListener.getInstance(f7Param));
                    } else {
                        // Reads at most 100 memberid values under the current filters; e.g. rows
                        // with memberid 11 and 12 turn the filters into id in (11, 12).
                        DynamicObjectCollection query = QueryServiceHelper.query(
                                f7Param.getEntityNumber(), "memberid",
                                filters.toArray(new QFilter[0]), f7Param.getOrderBy(), 100);

                        List<Long> memberIds = query.stream().map(d -> d.getLong("memberid")).collect(Collectors.toList());
                        if (memberIds.isEmpty()) {
                            // Adding 0 keeps the in list non-empty when the query finds no
                            // members.
                            memberIds.add(0L);
                        }
                        filters.clear();
                        filters.add(new QFilter("id", "in", memberIds));
                    }

                } else {
                    cantSelectRoot(filters, f7Param);
                }
            }
        }

        public void open(@NotNull IFormView view, @NotNull AbstractMemberF7Parameter f7Param,
                         @NotNull CloseCallBack closeCallBack) {
            f7Param.check();

            FormShowParameter showParameter = getShowParameter();

            // Page id joins the view's page id, the dimension id and a generated id, giving each
            // opening its own page.
            String pageId = view.getPageId()
                    + "_" + f7Param.getDimensionId()
                    + "_" + DBServiceHelper.genStringId();

            showParameter.setPageId(pageId);
            dealListShowParameter(showParameter, f7Param, closeCallBack);

            showParameter.setFormId(getShowFormId(f7Param));

            // For F8 this is a plain FormShowParameter, so the list filter and order are not set
            // in this path.
            if (showParameter instanceof ListShowParameter) {
                List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                filters.clear();
                filters.addAll(f7Param.listFilter().toList());
                ((ListShowParameter) showParameter).getListFilterParameter().setOrderBy(f7Param.getOrderBy());
            }

            view.showForm(showParameter);
        }

        protected FormShowParameter getShowParameter() {
            return new ListShowParameter();
        }

        protected String getShowFormId(AbstractMemberF7Parameter f7Param) {
            return f7Param.getF7FormId();
        }
    }

    // Opens a non-list form under the F8 form id; in the view path it therefore skips list filters
    // and list options.
    public static class F8 extends F7 {

        @Override
        protected FormShowParameter getShowParameter() {
            return new FormShowParameter();
        }

        @Override
        protected String getShowFormId(AbstractMemberF7Parameter f7Param) {
            return f7Param.getF8FormId();
        }
    }
}
