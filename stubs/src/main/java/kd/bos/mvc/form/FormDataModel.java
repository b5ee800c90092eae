// Stand-in for the host API: the data model of a form: its values and entry rows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {
    private static final AtomicLong ROW_IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private final FormView view;
    private MainEntityType type;
    private DynamicObject data;
    private boolean changed;
    private int init;

    FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void setType(MainEntityType type) {
        this.type = type;
    }

    void setData(DynamicObject data) {
        this.data = data;
        changed = false;
    }

    void createNewData() {
        setData(new DynamicObject(type));
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * In this stub the includeEntry argument is ignored and the same object is always returned,
     * whereas the host uses the flag to decide whether entry rows are included in what it hands
     * back.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The entry holding a field, or null for a header field. */
    String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && itemType(p).getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private static DynamicObjectType itemType(IDataEntityProperty entry) {
        return ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        String entry = p == null ? entryOf(key) : null;
        return entry == null ? p : itemType(type.getProperty(entry)).getProperty(key);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? 0 : row;
        return r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) {
            return;
        }
        Object old = t.get(key);
        t.set(key, value);
        Object now = t.get(key);
        if (!Objects.equals(FormView.text(old), FormView.text(now))) {
            changed = true;
            IDataEntityProperty p = getProperty(key);
            if (init == 0 && p != null) {
                view.firePropertyChanged(p, Math.max(row, 0), t, old, now);
            }
        }
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    private DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject r = rows.addNew();
        if (r.getDynamicObjectType().getProperty("pid") != null) {
            r.set("id", ROW_IDS.incrementAndGet());
        }
        changed = true;
        return r;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        newRow(rows);
        return rows.size() - 1;
    }

    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] below = getEntryNextRows(entryKey, parentRow, true);
        int at = below.length == 0 ? parentRow + 1 : below[below.length - 1] + 1;
        DynamicObject r = newRow(rows);
        rows.remove(rows.size() - 1);
        r.set("pid", rows.get(parentRow).getPkValue());
        rows.add(at, r);
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] r = new int[count];
        for (int i = 0; i < count; i++) {
            r[i] = createNewEntryRow(entryKey);
        }
        return r;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            c.remove(sorted[i]);
        }
        changed = true;
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        move(entryKey, rows, -1);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        move(entryKey, rows, 1);
    }

    private void move(String entryKey, int[] rows, int step) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            int r = step < 0 ? sorted[i] : sorted[sorted.length - 1 - i];
            if (r + step >= 0 && r + step < c.size()) {
                Collections.swap(c, r, r + step);
            }
        }
        changed = true;
    }

    @Override
    public int[] getEntryNextRows(String entryKey, int row, boolean all) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        List<Object> parents = new ArrayList<>(Collections.singletonList(String.valueOf(c.get(row).getPkValue())));
        List<Integer> found = new ArrayList<>();
        for (int i = row + 1; i < c.size(); i++) {
            String pid = String.valueOf(c.get(i).get("pid"));
            if (parents.contains(pid)) {
                found.add(i);
                if (all) {
                    parents.add(String.valueOf(c.get(i).getPkValue()));
                }
            }
        }
        return found.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    /**
     * The body is empty in this stub, so nothing is written to the page cache; the host stores the
     * model's current state in the page cache here.
     */
    @Override
    public void updateCache() {
    }
}
