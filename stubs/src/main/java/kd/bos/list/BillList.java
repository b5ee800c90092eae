// Stand-in for the host API: a list control showing the rows of an entity.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final String entityId;
    private final List<String> fields;
    private List<IListColumn> columns;
    private ListDataProvider provider = new ListDataProvider();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final Set<Integer> selectedIndexes = new HashSet<>();
    private final EntryState entryState = new EntryState();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public BillList(String key, String entityId, List<String> fields) {
        this.key = key;
        this.entityId = entityId;
        this.fields = fields;
    }

    public String getEntityId() {
        return entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
        selectedIndexes.clear();
    }

    public ListDataProvider getListModel() {
        return provider;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    private List<String> fields() {
        if (fields != null) {
            return fields;
        }
        List<String> f = new ArrayList<>();
        for (IDataEntityProperty p : getEntityType().getProperties()) {
            if (!(p instanceof EntryProp || p instanceof MulBasedataProp || p.isDbIgnore() || "id".equals(p.getName()) || p.getName().endsWith("_id"))) {
                f.add(p.getName());
            }
        }
        return f;
    }

    /** Queries the rows of the current page again, with the filters of the show parameter and the plug-ins. */
    public void refresh() {
        FormView v = (FormView) view;
        List<AbstractListPlugin> plugins = v.getPlugIns().stream().filter(p -> p instanceof AbstractListPlugin)
                .map(p -> (AbstractListPlugin) p).collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        FormShowParameter sp = v.getFormShowParameter();
        if (sp instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) sp).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) sp).getListFilterParameter().getOrderBy();
        }
        SetFilterEvent fe = new SetFilterEvent(this, filters);
        plugins.forEach(p -> p.setFilter(fe));
        List<String> f = fields();
        if (columns == null) {
            if (sp instanceof ListShowParameter) {
                selectedRows.addAll(((ListShowParameter) sp).getListSelectedRowCollection());
            }
            columns = f.stream().map(ListColumn::new).collect(Collectors.toList());
            BeforeCreateListColumnsArgs ca = new BeforeCreateListColumnsArgs(columns);
            plugins.forEach(p -> p.beforeCreateListColumns(ca));
        }
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(this);
        pa.setListDataProvider(new ListDataProvider());
        plugins.forEach(p -> p.beforeCreateListDataProvider(pa));
        providerListeners.forEach(l -> l.createListDataProvider(pa));
        provider = pa.getListDataProvider();
        provider.init(entityId, "id," + String.join(",", f), filters, orderBy);
        MainEntityType type = getEntityType();
        provider.setListFields(f.stream().map(k -> new ListField(k, (DynamicProperty) type.getProperty(k))).collect(Collectors.toList()));
        int size = entryState.getPageSize();
        rows = provider.getData((entryState.getCurrentPageIndex() - 1) * size, size);
        if (provider.getQueryResult().getCollection() == null) {
            provider.getQueryResult().setCollection(rows);
            provider.getQueryResult().setDataCount(rows.size());
        }
    }

    /** Selects rows of the current page by their index. */
    public void select(int... indexes) {
        clearSelection();
        for (int i : indexes) {
            selectedIndexes.add(i);
            DynamicObject r = rows.get(i);
            ListSelectedRow s = new ListSelectedRow(r.getPkValue());
            if (r.getDynamicObjectType().getProperty("number") != null) {
                s.setNumber(r.getString("number"));
            }
            if (r.getDynamicObjectType().getProperty("name") != null) {
                s.setName(r.getString("name"));
            }
            selectedRows.add(s);
        }
    }

    @Override
    public String show() {
        StringBuilder sb = new StringBuilder();
        sb.append(provider.getQueryResult().getDataCount()).append(" rows, page ").append(entryState.getCurrentPageIndex());
        List<String> shown = columns == null ? fields() : columns.stream().filter(c -> c.getVisible() != 0)
                .map(IListColumn::getListFieldKey).collect(Collectors.toList());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            boolean sel = selectedIndexes.isEmpty() ? selectedRows.stream().anyMatch(s -> String.valueOf(s.getPrimaryKeyValue())
                    .equals(String.valueOf(r.getPkValue()))) : selectedIndexes.contains(i);
            sb.append("\n    ").append(i).append(sel ? "* " : ": ").append("id=").append(r.getPkValue());
            for (String c : shown) {
                sb.append(" | ").append(c).append("=").append(FormView.text(r.get(c)));
            }
        }
        return sb.toString();
    }
}
