// Stand-in for the host API: the view of a shown form: runs its plug-ins and holds what it shows.
package kd.bos.mvc.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.FormOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FormView implements IFormView {
    /** What the forms told the user since it was last read. */
    public static final List<String> OUT = new ArrayList<>();
    /** Forms on screen; the last one is active. Embedded pages are not listed but stay reachable by page id. */
    public static final List<FormView> SHOWN = new ArrayList<>();
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final String REFRESH = "$refresh";
    private static final String F7 = "$f7:";

    private final FormMeta meta;
    private final FormShowParameter param;
    private final FormView parent;
    private final boolean listView;
    private final String entityId;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private final Map<String, Map<String, Object>> controlMetas = new HashMap<>();
    private final FormDataModel model;
    private ConfirmCallBackListener confirm;
    private MessageBoxOptions confirmOptions;
    private Object returnData;
    private boolean closed;
    private Map<String, String> lastState;
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    private FormView(FormMeta meta, FormShowParameter param, FormView parent, boolean listView) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.listView = listView;
        this.entityId = meta.entity;
        this.model = new FormDataModel(this, EntityMetadataCache.exists(entityId)
                ? EntityMetadataCache.getDataEntityType(entityId) : new MainEntityType(entityId));
    }

    /** Opens a form as the host does when a parameter is shown; null when a plug-in refused it. */
    public static FormView show(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        String id = list && (p.getFormId() == null || "bos_list".equals(p.getFormId())) ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        FormMeta meta = FormMeta.get(id);
        if (meta == null) {
            if (id == null || !EntityMetadataCache.exists(id)) {
                throw new IllegalArgumentException("no form " + id + " (forms/" + id + ".json)");
            }
            meta = FormMeta.ofEntity(id, list ? "list" : "bill");
        }
        list = "list".equals(meta.type) || list && !"form".equals(meta.type);
        if (p.getFormId() == null) {
            p.setFormId(id);
        }
        if (p.getPageId() == null) {
            p.setPageId(id + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        }
        if (p.getCaption() == null) {
            p.setCaption(meta.caption);
        }
        if (parent != null && p.getAppId() == null) {
            p.setAppId(parent.param.getAppId());
        }
        FormView owner = parent;
        ShowType st = p.getOpenStyle().getShowType();
        if (st == ShowType.InCurrentForm && parent != null) {
            owner = parent.parent;
        }
        FormView v = new FormView(meta, p, owner, list);
        try {
            return v.open(st == ShowType.InCurrentForm ? parent : null) ? v : null;
        } catch (RuntimeException e) {
            v.dispose();
            throw e;
        }
    }

    private boolean open(FormView replaced) {
        PAGES.put(getPageId(), this);
        List<String> names = new ArrayList<>(listView && "bill".equals(meta.type) ? meta.listPlugins : meta.plugins);
        names.addAll(param.getCustPlugins());
        for (String n : names) {
            if (n != null && !n.trim().isEmpty()) {
                try {
                    IFormPlugin pl = (IFormPlugin) Class.forName(n.trim()).newInstance();
                    pl.setView(this);
                    plugins.add(pl);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plug-in " + n + " cannot be loaded: " + e);
                }
            }
        }
        each(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        each(p -> p.registerListener(e));
        PreOpenFormEventArgs pe = new PreOpenFormEventArgs(this, param);
        each(p -> p.preOpenForm(pe));
        if (pe.isCancel()) {
            out("refused to open: " + pe.getCancelMessage());
            dispose();
            return false;
        }
        GetEntityTypeEventArgs ge = new GetEntityTypeEventArgs(model.getDataEntityType());
        each(p -> p.getEntityType(ge));
        if (ge.getNewEntityType() != null) {
            model.setType(ge.getNewEntityType());
        }
        LoadCustomControlMetasArgs le = new LoadCustomControlMetasArgs(param, new ArrayList<>());
        each(p -> p.loadCustomControlMetas(le));
        if (replaced != null && SHOWN.contains(replaced)) {
            SHOWN.set(SHOWN.indexOf(replaced), this);
            replaced.dispose();
        } else if (param.getOpenStyle().getShowType() != ShowType.InContainer || parent == null) {
            SHOWN.add(this);
        }
        OpenStyle os = param.getOpenStyle();
        out("opened " + getFormId() + (listView ? " (list)" : "") + " as " + os.getShowType() + (os.getTargetKey() == null ? "" : " in " + os.getTargetKey())
                + (os.getInlineStyleCss() == null ? "" : " " + os.getInlineStyleCss()) + (param.getCaption() == null ? "" : ", caption " + param.getCaption()) + ", page " + getPageId());
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        if (pk != null && param.getStatus() != OperationStatus.ADDNEW) {
            loadData(pk);
        } else {
            newData();
        }
        each(p -> p.beforeBindData(e));
        bindData();
        each(p -> p.afterBindData(e));
        model.setDataChanged(false);
        return true;
    }

    private void newData() {
        model.createNewData();
        EventObject e = new EventObject(this);
        each(p -> p.afterCreateNewData(e));
    }

    private void loadData(Object pk) {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (d == null) {
            throw new IllegalArgumentException("no " + entityId + " with id " + pk);
        }
        model.setData(d);
        EventObject e = new EventObject(this);
        each(p -> p.afterLoadData(e));
    }

    private void bindData() {
        if (listView) {
            getControl("billlistap");
        }
        meta.controls.forEach((k, t) -> {
            if (t.startsWith("billlist")) {
                getControl(k);
            }
        });
        new ArrayList<>(controls.values()).forEach(c -> {
            if (c instanceof BillList) {
                ((BillList) c).refresh();
            } else if (c instanceof EntryGrid) {
                bindEntry((EntryGrid) c);
            }
        });
    }

    private void bindEntry(EntryGrid grid) {
        if (model.getDataEntityType().getProperty(grid.getKey()) instanceof EntryProp && model.getDataEntity() != null) {
            DynamicObjectCollection rows = model.getEntryEntity(grid.getKey());
            List<RowDataEntity> list = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                list.add(new RowDataEntity(i, rows.get(i)));
            }
            EntryGridBindDataEvent be = new EntryGridBindDataEvent(grid, list);
            new ArrayList<>(grid.getBindListeners()).forEach(l -> l.entryGridBindData(be));
        }
    }

    private void each(Consumer<IFormPlugin> c) {
        new ArrayList<>(plugins).forEach(c);
    }

    private List<AbstractListPlugin> listPlugins() {
        return plugins.stream().filter(p -> p instanceof AbstractListPlugin).map(p -> (AbstractListPlugin) p).collect(Collectors.toList());
    }

    @Override
    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    public String getFormId() {
        return param.getFormId();
    }

    public boolean isListView() {
        return listView;
    }

    private void out(String line) {
        OUT.add("[" + getFormId() + "] " + line);
    }

    void firePropertyChanged(IDataEntityProperty p, int row, DynamicObject target, Object old, Object now) {
        PropertyChangedArgs a = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, target, old, now)});
        each(pl -> pl.propertyChanged(a));
    }

    public void addClickListener(String key, ClickListener l) {
        addOnce(clickListeners, key, l);
    }

    public void addItemClickListener(String toolbar, ItemClickListener l) {
        addOnce(itemListeners, toolbar, l);
    }

    private static <T> void addOnce(Map<String, List<T>> listeners, String key, T l) {
        List<T> ls = listeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!ls.contains(l)) {
            ls.add(l);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            OnGetControlArgs a = new OnGetControlArgs(key);
            a.setControl(newControl(key));
            each(p -> p.onGetControl(a));
            Control c = a.getControl();
            if (c != null && c.getView() == null) {
                c.setView(this);
            }
            controls.put(key, c);
        }
        return (T) controls.get(key);
    }

    private Control newControl(String key) {
        String t = meta.controls.get(key);
        if (t == null && listView && "billlistap".equals(key)) {
            t = "billlist";
        }
        if (t == null) {
            IDataEntityProperty p = model.getProperty(key);
            if (p == null) {
                return null;
            }
            t = p instanceof BasedataProp || p instanceof MulBasedataProp ? "basedata" : p instanceof ComboProp ? "combo"
                    : p instanceof DateProp ? "date" : p instanceof EntryProp ? "entry" : "text";
        }
        int i = t.indexOf(':');
        String arg = i < 0 ? null : t.substring(i + 1);
        Control c;
        switch (i < 0 ? t : t.substring(0, i)) {
            case "basedata": c = new BasedataEdit(); break;
            case "combo": c = new ComboEdit(); break;
            case "date": c = new DateTimeEdit(); break;
            case "label": c = new Label(); break;
            case "codeedit": c = new CodeEdit(); break;
            case "search": c = new Search(); break;
            case "vector": c = new Vector(); break;
            case "button": case "item": c = new Button(); ((Button) c).setOperationKey(arg); break;
            case "toolbar": case "container": c = new Container(); break;
            case "tree": c = new TreeView(); break;
            case "entry": c = new EntryGrid(); break;
            case "treeentry": c = new TreeEntryGrid(); break;
            case "tab": c = new Tab(); break;
            case "billlist": c = new BillList(key, arg != null ? arg : entityId, meta.columns); break;
            default: c = new TextEdit();
        }
        c.setKey(key);
        c.setView(this);
        if (c instanceof Tab && arg != null) {
            ((Tab) c).selectTab(arg);
        }
        return c;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        show(parameter, this);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        dispose();
        out("closed");
        CloseCallBack cb = param.getCloseCallBack();
        if (cb == null || parent == null || parent.closed) {
            return;
        }
        if (cb.getPlugin() != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
        } else if (REFRESH.equals(cb.getActionId())) {
            parent.refreshLists();
        } else if (cb.getActionId().startsWith(F7) && returnData instanceof ListSelectedRowCollection) {
            String[] f = cb.getActionId().substring(F7.length()).split(":");
            Object[] ids = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            boolean multi = parent.model.getProperty(f[0]) instanceof MulBasedataProp;
            parent.model.setValue(f[0], multi ? ids : ids.length == 0 ? null : ids[0], Integer.parseInt(f[1]));
        }
    }

    private void dispose() {
        closed = true;
        PAGES.remove(getPageId());
        SHOWN.remove(this);
        embedded().forEach(FormView::dispose);
    }

    /**
     * The body is empty in this stub, so nothing is sent; the host pushes the given view's pending
     * client actions to the client here.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        out("returned data: " + text(data));
    }

    @Override
    public void showTipNotification(String msg) {
        out("tip: " + msg);
    }

    /**
     * The duration is ignored in this stub and the tip is only recorded in OUT, whereas the host
     * keeps the tip on screen for that long.
     */
    @Override
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        out("success: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmOptions = options;
        out("confirm (" + options + "): " + msg + "  -> answer with: confirm yes|no");
    }

    /**
     * In this stub the confirm type and the custom button names are dropped, and the detail is
     * simply appended to the message; the host shows them in the message box.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg + (detail == null || detail.isEmpty() ? "" : " " + detail), options, listener);
    }

    /** Answers the open confirm box. */
    public boolean answerConfirm(boolean yes) {
        ConfirmCallBackListener l = confirm;
        if (l == null) {
            return false;
        }
        confirm = null;
        MessageBoxResult r = yes ? MessageBoxResult.Yes : confirmOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        if (l.getPlugin() != null) {
            l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), r));
        }
        return true;
    }

    public boolean hasConfirm() {
        return confirm != null;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            mark(disabled, !Boolean.TRUE.equals(enable), row < 0 ? k : k + "#" + row);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            mark(hidden, !Boolean.TRUE.equals(visible), k);
        }
    }

    private static void mark(Set<String> set, boolean in, String key) {
        if (in) {
            set.add(key);
        } else {
            set.remove(key);
        }
    }

    @Override
    public void updateView() {
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof EntryGrid).forEach(c -> bindEntry((EntryGrid) c));
    }

    /**
     * In this stub only an entry grid is refreshed, by re-running its bind listeners; any other
     * key does nothing, whereas the host refreshes whatever control the key names on the client.
     */
    @Override
    public void updateView(String key) {
        Control c = controls.get(key);
        if (c instanceof EntryGrid) {
            bindEntry((EntryGrid) c);
        }
    }

    /**
     * In this stub the metadata is only stored, so state() can list it; the host sends it to the
     * client, which rebuilds the control from it.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetas.put(key, meta);
    }

    /**
     * In this stub the URL is only recorded in OUT, whereas the host makes the client download the
     * file at that URL.
     */
    @Override
    public void download(String url) {
        out("download: " + url);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) key -> {
                Map<String, Object> m = new HashMap<>();
                Control c = controls.get(key);
                if (c instanceof ComboEdit) {
                    m.put("st", ((ComboEdit) c).getComboItems().stream().map(i -> {
                        Map<String, String> cap = new HashMap<>();
                        cap.put(Lang.get().toString(), i.getCaption() == null ? null : i.getCaption().getLocaleValue());
                        return Arrays.asList(i.getValue(), cap);
                    }).collect(Collectors.toList()));
                }
                return m;
            };
        }
        return null;
    }

    // ---- what a user does ----

    /** Whether a user cannot use the control (in the row): it is disabled or hidden. */
    public boolean isLocked(String key, int row) {
        return disabled.contains(key) || disabled.contains(key + "#" + row) || hidden.contains(key);
    }

    private boolean refuse(String key) {
        if (isLocked(key, -1)) {
            out(key + " is disabled or hidden");
            return true;
        }
        return false;
    }

    public void click(String key) {
        if (!refuse(key)) {
            clickControl(key);
        }
    }

    /** A click on a control as a plug-in makes it: the control's state is not checked. */
    public void clickControl(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Button();
            c.setKey(key);
            c.setView(this);
        }
        EventObject e = new EventObject(c);
        Set<ClickListener> ls = new LinkedHashSet<>(clickListeners.getOrDefault(key, new ArrayList<>()));
        ls.addAll(c.getClickListeners());
        ls.forEach(l -> l.click(e));
        String op = c instanceof Button ? ((Button) c).getOperationKey() : null;
        if (op != null) {
            doOperation(op);
        } else if (param instanceof ListShowParameter && ((ListShowParameter) param).isLookUp() && ls.isEmpty()) {
            if ("btnok".equals(key)) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                ListSelectedRowCollection sel = mainList().getSelectedRows();
                rows.addAll(((ListShowParameter) param).isMultiSelect() || sel.isEmpty() ? sel : sel.subList(0, 1));
                returnDataToParent(rows);
                close();
            } else if ("btncancel".equals(key)) {
                close();
            }
        }
    }

    public void itemClick(String toolbar, String item) {
        if (refuse(toolbar) || refuse(item)) {
            return;
        }
        String t = meta.controls.get(item);
        String op = t != null && t.startsWith("item:") ? t.substring(5) : null;
        Control src = getControl(toolbar);
        Object source = src != null ? src : this;
        List<ItemClickListener> ls = new ArrayList<>(listPlugins());
        itemListeners.getOrDefault(toolbar, new ArrayList<>()).stream().filter(l -> !ls.contains(l)).forEach(ls::add);
        BeforeItemClickEvent be = new BeforeItemClickEvent(source, item);
        ls.stream().filter(l -> l instanceof IFormPlugin).forEach(l -> ((IFormPlugin) l).beforeItemClick(be));
        ItemClickEvent ie = new ItemClickEvent(source, item);
        ls.forEach(l -> l.itemClick(ie));
        if (op != null && !closed) {
            doOperation(op);
        }
    }

    /** Runs an operation as the host does, with its OperationContext set meanwhile (the stand-in's operation is its key). */
    public void doOperation(String opKey) {
        OperationContext outer = OperationContext.get();
        OperationContext.set(new OperationContext(getFormId(), param.getCaption(), opKey, opKey));
        try {
            operate(opKey);
        } finally {
            OperationContext.set(outer);
        }
    }

    private void operate(String opKey) {
        FormOperate src = "save".equals(opKey) ? new Save() : new FormOperate();
        BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(src);
        each(p -> p.beforeDoOperation(be));
        OperationResult r = new OperationResult();
        try {
            runOperation(opKey, r);
        } catch (RuntimeException ex) {
            r.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
        out("operation " + opKey + ": " + r);
        AfterDoOperationEventArgs ae = new AfterDoOperationEventArgs(src, opKey, r);
        each(p -> p.afterDoOperation(ae));
    }

    private void runOperation(String opKey, OperationResult r) {
        BillList list = listView ? mainList() : null;
        switch (opKey) {
            case "save":
                if (list != null) {
                    break;
                }
                validate(r);
                if (r.getValidateResult().isSuccess()) {
                    SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
                    Object pk = model.getDataEntity().getPkValue();
                    r.getSuccessPkIds().add(pk);
                    if (param instanceof BaseShowParameter) {
                        ((BaseShowParameter) param).setPkId(pk);
                    }
                    param.setStatus(OperationStatus.EDIT);
                    model.setDataChanged(false);
                }
                break;
            case "delete":
                Object[] pks = list != null ? list.getSelectedRows().getPrimaryKeyValues() : new Object[]{model.getDataEntity().getPkValue()};
                if (pks.length == 0) {
                    r.getValidateResult().addError("no row selected");
                    break;
                }
                DeleteServiceHelper.delete(entityId, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
                r.getSuccessPkIds().addAll(Arrays.asList(pks));
                if (list != null) {
                    list.clearSelection();
                    list.refresh();
                }
                break;
            case "modify":
                if (list != null && !list.getSelectedRows().isEmpty()) {
                    showBill(list, list.getSelectedRows().get(0).getPrimaryKeyValue());
                }
                break;
            case "new":
                if (list != null) {
                    showBill(list, null);
                } else {
                    newData();
                }
                break;
            case "refresh":
                if (!listView && model.getDataEntity().getPkValue() != null && !"0".equals(String.valueOf(model.getDataEntity().getPkValue()))) {
                    loadData(model.getDataEntity().getPkValue());
                }
                refreshLists();
                break;
            case "close":
                close();
                break;
            case "nextpage":
            case "prevpage":
                if (list != null) {
                    int page = list.getEntryState().getCurrentPageIndex() + ("nextpage".equals(opKey) ? 1 : -1);
                    if (page >= 1 && (page - 1) * list.getEntryState().getPageSize() < list.getListModel().getQueryResult().getDataCount()) {
                        list.getEntryState().setCurrentPageIndex(page);
                        list.clearSelection();
                        list.refresh();
                    }
                }
                break;
            case "exportentry":
                exportEntry();
                break;
            default:
        }
    }

    private void refreshLists() {
        controls.values().stream().filter(c -> c instanceof BillList).forEach(c -> ((BillList) c).refresh());
    }

    private void exportEntry() {
        IDataEntityProperty entry = model.getDataEntityType().getProperties().stream().filter(p -> p instanceof EntryProp).findFirst()
                .orElseThrow(() -> new IllegalStateException(getFormId() + " has no entry to export"));
        List<IDataEntityProperty> cols = ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType().getProperties()
                .stream().filter(FormView::shown).collect(Collectors.toList());
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            org.apache.poi.ss.usermodel.Row head = sheet.createRow(0);
            for (int c = 0; c < cols.size(); c++) {
                head.createCell(c).setCellValue(cols.get(c).getDisplayName().getLocaleValue());
            }
            DynamicObjectCollection rows = model.getEntryEntity(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(i + 1);
                for (int c = 0; c < cols.size(); c++) {
                    row.createCell(c).setCellValue(text(rows.get(i).get(cols.get(c).getName())));
                }
            }
            wb.write(bo);
            download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(entry.getDisplayName().getLocaleValue() + ".xlsx",
                    new ByteArrayInputStream(bo.toByteArray()), 600));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void validate(OperationResult r) {
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            boolean must = p instanceof FieldProp ? ((FieldProp) p).isMustInput() : p instanceof BasedataProp && ((BasedataProp) p).isMustInput();
            if (must && text(model.getDataEntity().get(p.getName())).trim().isEmpty()) {
                r.getValidateResult().addError(p.getDisplayName().getLocaleValue() + " must not be empty");
            }
        }
    }

    /** Opens the bill form of a list row (a new one when pk is null); the list refreshes when it closes. */
    private void showBill(BillList list, Object pk) {
        BaseShowParameter bp = new BaseShowParameter();
        bp.setFormId("bill".equals(meta.type) ? meta.id : list.getEntityId());
        bp.setPkId(pk);
        bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bp.setCloseCallBack(new CloseCallBack(null, REFRESH));
        bp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(list);
        listPlugins().forEach(p -> p.beforeShowBill(e));
        showForm(bp);
    }

    public BillList mainList() {
        getControl("billlistap");
        return (BillList) controls.values().stream().filter(c -> c instanceof BillList).findFirst()
                .orElseThrow(() -> new IllegalStateException(getFormId() + " has no list"));
    }

    private boolean hasList() {
        return listView || meta.controls.values().stream().anyMatch(t -> t.startsWith("billlist"));
    }

    /** Whether the view shows a list or an entry grid. */
    public boolean hasRows() {
        return hasList() || controls.values().stream().anyMatch(c -> c instanceof EntryGrid);
    }

    public void select(int[] rows, String grid) {
        if (grid == null && hasList()) {
            mainList().select(rows);
            return;
        }
        EntryGrid g = grid != null ? getControl(grid) : (EntryGrid) controls.values().stream().filter(c -> c instanceof EntryGrid).findFirst()
                .orElseThrow(() -> new IllegalStateException(getFormId() + " has no list or entry grid"));
        g.selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        if (rows.length > 0) {
            RowClickEvent e = new RowClickEvent(g, rows[rows.length - 1]);
            new ArrayList<>(g.getRowClickListeners()).forEach(l -> l.entryRowClick(e));
        }
    }

    public void treeNode(String tree, String nodeId) {
        TreeView tv = getControl(tree);
        kd.bos.entity.tree.TreeNode n = tv.findNode(nodeId);
        if (n == null) {
            throw new IllegalArgumentException("tree " + tree + " has no node " + nodeId);
        }
        tv.focusNode(n);
        tv.expand(nodeId);
        tv.treeNodeClick(n.getParentid(), nodeId);
    }

    public void tab(String tab, String page) {
        this.<Tab>getControl(tab).selectTab(page);
    }

    public void link(String field, int row) {
        if (hasList()) {
            BillList list = mainList();
            list.select(row);
            ListSelectedRow cur = list.getSelectedRows().get(0);
            HyperLinkClickArgs a = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, field, row, cur));
            listPlugins().forEach(p -> p.billListHyperLinkClick(a));
            if (!a.isCancel()) {
                showBill(list, cur.getPrimaryKeyValue());
            }
            return;
        }
        String entry = model.entryOf(field);
        EntryGrid g = entry == null ? null : getControl(entry);
        if (g == null) {
            throw new IllegalArgumentException(field + " is not a field of an entry grid");
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(g, field, row);
        new ArrayList<>(g.getHyperListeners()).forEach(l -> l.hyperLinkClick(e));
    }

    private ListShowParameter lookup(String field, int row, BasedataEdit edit) {
        IDataEntityProperty p = model.getProperty(field);
        String base = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        if (base == null || edit == null) {
            throw new IllegalArgumentException(field + " is not a basedata field");
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(base);
        lp.setLookUp(true);
        lp.setMultiSelect(p instanceof MulBasedataProp);
        lp.getOpenStyle().setShowType(ShowType.Modal);
        lp.setCloseCallBack(new CloseCallBack(null, F7 + field + ":" + row));
        return lp;
    }

    private BeforeF7SelectEvent beforeF7(BasedataEdit edit, String field, int row, ListShowParameter lp, String method) {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getProperty(field), lp, model.getValue(field, row), method, new ArrayList<>());
        new ArrayList<>(edit.getF7Listeners()).forEach(l -> l.beforeF7Select(e));
        lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return e;
    }

    public void f7(String field, int row) {
        BasedataEdit edit = getControl(field);
        ListShowParameter lp = lookup(field, row, edit);
        if (!beforeF7(edit, field, row, lp, "click").isCancel()) {
            showForm(lp);
        }
    }

    public void fuzzy(String field, String text) {
        BasedataEdit edit = getControl(field);
        ListShowParameter lp = lookup(field, 0, edit);
        if (beforeF7(edit, field, 0, lp, "getLookUpList").isCancel()) {
            return;
        }
        MainEntityType bt = EntityMetadataCache.getDataEntityType(lp.getBillFormId());
        String fields = Arrays.stream(new String[]{"number", "name"}).filter(f -> bt.getProperty(f) != null).collect(Collectors.joining(","));
        QFilter sf = null;
        for (String f : fields.split(",")) {
            if (!f.isEmpty()) {
                QFilter q = new QFilter(f, "like", "%" + text + "%");
                sf = sf == null ? q : sf.or(q);
            }
        }
        edit.setSearchFilter(sf);
        try {
            List<Object> data;
            if (!edit.getFuzzyListeners().isEmpty()) {
                BasedataFuzzySearchEvent e = new BasedataFuzzySearchEvent(edit);
                new ArrayList<>(edit.getFuzzyListeners()).forEach(l -> l.handleData(e));
                data = e.getQueryData() == null ? new ArrayList<>() : e.getQueryData();
            } else {
                List<QFilter> qf = new ArrayList<>(lp.getListFilterParameter().getQFilters());
                if (sf != null) {
                    qf.add(sf);
                }
                data = new ArrayList<>();
                for (DynamicObject d : QueryServiceHelper.query(lp.getBillFormId(), "id" + (fields.isEmpty() ? "" : "," + fields), qf.toArray(new QFilter[0]), null, 10)) {
                    data.add(d.getDynamicObjectType().getProperties().stream().map(p -> text(d.get(p.getName()))).collect(Collectors.toList()));
                }
            }
            out("fuzzy " + field + " '" + text + "': " + data.size() + " found");
            data.forEach(d -> OUT.add("    " + text(d)));
        } finally {
            edit.setSearchFilter(null);
        }
    }

    public void searchText(String key, String text) {
        this.<Search>getControl(key).enter(text);
    }

    // ---- what the view shows ----

    /** Values, entry rows, lists, trees and texts the view shows, by a name. */
    public Map<String, String> state() {
        Map<String, String> m = new LinkedHashMap<>();
        DynamicObject d = model.getDataEntity();
        if (!listView && d != null) {
            for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectCollection rows = d.getDynamicObjectCollection(p.getName());
                    m.put(p.getName(), rows.size() + " rows");
                    for (int i = 0; i < rows.size(); i++) {
                        for (IDataEntityProperty ep : ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties()) {
                            if (!shown(ep)) {
                                continue;
                            }
                            m.put(p.getName() + "[" + i + "]." + ep.getName(), text(rows.get(i).get(ep.getName())));
                        }
                    }
                } else if (shown(p)) {
                    m.put(p.getName(), text(d.get(p.getName())));
                }
            }
        }
        new ArrayList<>(controls.entrySet()).forEach(en -> {
            String s = en.getValue() == null ? null : en.getValue().show();
            if (s != null) {
                m.put(en.getKey(), s);
            }
            if (en.getValue() instanceof EntryGrid && ((EntryGrid) en.getValue()).getSelectRows().length > 0) {
                m.put(en.getKey() + " (selected rows)", Arrays.toString(((EntryGrid) en.getValue()).getSelectRows()));
            }
        });
        controlMetas.forEach((k, cm) -> m.put(k + " (metadata)", text(cm.get("items") instanceof List
                ? ((List<?>) cm.get("items")).stream().map(i -> ((Map<?, ?>) i).get("key")).collect(Collectors.toList()) : cm.keySet())));
        m.put("(hidden)", String.join(",", hidden));
        m.put("(disabled)", String.join(",", disabled));
        return m;
    }

    private static boolean shown(IDataEntityProperty p) {
        return !"id".equals(p.getName()) && !p.getName().endsWith("_id") && !"seq".equals(p.getName());
    }

    private List<FormView> embedded() {
        return PAGES.values().stream().filter(v -> v.parent == this && !SHOWN.contains(v)).collect(Collectors.toList());
    }

    /** This view or the first page embedded in it (at any depth) that the test accepts; else this view. */
    public FormView find(java.util.function.Predicate<FormView> test) {
        if (test.test(this)) {
            return this;
        }
        for (FormView v : embedded()) {
            FormView f = v.find(test);
            if (f != v || test.test(v)) {
                return f;
            }
        }
        return this;
    }

    /** State lines, of this view and the pages embedded in it, changed since the last call (all non-empty ones the first time). */
    public List<String> changes() {
        List<String> lines = ownChanges();
        embedded().forEach(v -> v.changes().forEach(l -> lines.add("[" + v.getFormId() + "] " + l)));
        return lines;
    }

    private List<String> ownChanges() {
        Map<String, String> now = state();
        List<String> lines = new ArrayList<>();
        now.forEach((k, v) -> {
            String before = lastState == null ? "" : lastState.getOrDefault(k, "");
            if (!v.equals(before)) {
                lines.add(k + " = " + v);
            }
        });
        lastState = now;
        return lines;
    }

    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String s = String.valueOf(o.getPkValue());
            for (String f : new String[]{"number", "name"}) {
                if (o.getDynamicObjectType().getProperty(f) != null) {
                    s += " " + text(o.get(f));
                }
            }
            return s;
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream().map(o -> o.getDynamicObjectType().getProperty("fbasedataid") != null
                    ? text(o.get("fbasedataid")) : text(o)).collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue() == null ? "" : ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Object[]) {
            return Arrays.stream((Object[]) v).map(FormView::text).collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof Collection && !(v instanceof Map)) {
            return ((Collection<?>) v).stream().map(FormView::text).collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(v);
    }
}
