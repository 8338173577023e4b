/*
 * Stand-in for the host platform's data model of a bill screen: one bill (loaded from the store or
 * new) whose values the screen's plug-ins read and set. Setting a value tells the plug-ins
 * (propertyChanged) unless an init block is open; adding and deleting rows tells them too. A new
 * bill takes the metadata's defaults, where its type has the field: billstatus "A", org the
 * context's org, billtype the entity's bos_billtype (billformid; the one marked isdefault first),
 * biztime today. The plain fields of a new bill and of a new row start as the type of value the
 * stored bills hold there starts (numbers 0, booleans false), as the host's field defaults.
 */
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class BillModel implements IDataModel {

    private final String entityNumber;

    private DynamicObject dataEntity;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Integer> focusRows = new HashMap<>();

    private int initDepth;

    private boolean dataChanged;

    private boolean fromWebApi;

    public BillModel(String entityNumber) {
        this.entityNumber = entityNumber;
        createNewData();
    }

    /** The plug-ins the model tells of changes, in the screen's order. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
    }

    /** Whether the bill came in through the web API rather than a user's screen. */
    public boolean isFromWebApi() {
        return fromWebApi;
    }

    /** The rows that new data's entries start with, by entry (a form's default rows); none when not given. */
    private final Map<String, Integer> defaultRows = new HashMap<>();

    /** Sets the default rows of the entries and makes new data with them. */
    public void setDefaultRows(Map<String, Integer> rows) {
        defaultRows.putAll(rows);
        createNewData();
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(getDataEntityType());
        for (DynamicProperty property : getDataEntityType().getProperties().toArray(new DynamicProperty[0])) {
            if (property.getEntryType() != null) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < defaultRows.getOrDefault(property.getName(), 0); i++) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    setFieldDefaults(row, property.getName());
                    row.set("id", DataStore.newId());
                    rows.add(row);
                }
                renumber(rows);
            }
        }
        setDefaults();
        dataChanged = false;
    }

    /** Zero numbers and false booleans on the fields of the new bill or row (entryKey, null for the header). */
    private void setFieldDefaults(DynamicObject target, String entryKey) {
        for (DynamicProperty property : target.getDynamicObjectType().getProperties().toArray(new DynamicProperty[0])) {
            String name = property.getName();
            if (property.getEntryType() != null || property.getBaseEntityId() != null || "id".equals(name)) {
                continue;
            }
            Object sample = null;
            for (DynamicObject stored : DataStore.all(entityNumber)) {
                for (DynamicObject holder : entryKey == null ? List.of(stored) : storedRows(stored, entryKey)) {
                    sample = sample == null ? holder.getValues().get(name) : sample;
                }
            }
            if (sample instanceof Long) {
                target.set(name, 0L);
            } else if (sample instanceof BigDecimal) {
                target.set(name, BigDecimal.ZERO);
            } else if (sample instanceof Boolean) {
                target.set(name, Boolean.FALSE);
            }
        }
    }

    /** The rows of the entry on a stored bill (of a sub-entry: those under every parent row). */
    private List<DynamicObject> storedRows(DynamicObject stored, String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return stored.getDynamicObjectCollection(entryKey);
        }
        List<DynamicObject> rows = new ArrayList<>();
        stored.getDynamicObjectCollection(parent).forEach(row -> rows.addAll(row.getDynamicObjectCollection(entryKey)));
        return rows;
    }

    private void setDefaults() {
        setFieldDefaults(dataEntity, null);
        DynamicObjectType type = getDataEntityType();
        if (type.getProperty("billstatus") != null) {
            dataEntity.set("billstatus", "A");
        }
        if (type.getProperty("org") != null) {
            dataEntity.set("org", DataStore.find("bos_org", kd.bos.context.RequestContext.get().getOrgId()));
        }
        if (type.getProperty("billtype") != null) {
            dataEntity.set("billtype", BillTypeApHelper.getDefaultBillType(entityNumber));
        }
        if (type.getProperty("biztime") != null) {
            dataEntity.set("biztime", today());
        }
    }

    private static java.util.Date today() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    public void load(Object pk) {
        DynamicObject stored = DataStore.find(entityNumber, pk);
        if (stored == null) {
            throw new IllegalArgumentException("no " + entityNumber + " with id " + pk);
        }
        dataEntity = DataStore.copy(stored);
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return DataStore.type(entityNumber);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return getDataEntityType().findProperty(name);
    }

    /** The entry whose rows carry the field, or null for a header field; an unknown field goes to the first entry. */
    public String entryOf(String name) {
        if (getDataEntityType().getProperty(name) != null) {
            return null;
        }
        String first = null;
        for (DynamicProperty property : getDataEntityType().getProperties().toArray(new DynamicProperty[0])) {
            DynamicObjectType rowType = property.getEntryType();
            if (rowType != null) {
                if (rowType.getProperty(name) != null) {
                    return property.getName();
                }
                first = first == null ? property.getName() : first;
            }
        }
        String sub = subEntryOf(name);
        return sub != null ? sub : first;
    }

    private DynamicObject holder(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null || rowIndex < 0 && getDataEntityType().findProperty(name) == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject holder = holder(name, rowIndex);
        return holder == null ? null : holder.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject holder = holder(name, rowIndex);
        if (holder == null) {
            return;
        }
        Object oldValue = holder.get(name);
        Object newValue = convert(holder.getDynamicObjectType().getProperty(name), oldValue, value);
        if (newValue instanceof Number && (oldValue instanceof String || oldValue == null && holdsText(name))) {
            // a text field (such as a radio group) holds the number as its text
            newValue = String.valueOf(newValue);
        }
        if (newValue instanceof Long && (oldValue instanceof Integer || holder != dataEntity
                && getEntryEntity(entryOf(name)).stream().anyMatch(row -> row.get(name) instanceof Integer))) {
            // an integer field: one that holds an Integer here or on another row of its entry
            newValue = ((Long) newValue).intValue();
        }
        if (same(oldValue, newValue)) {
            return;
        }
        holder.set(name, newValue);
        dataChanged = true;
        if (initDepth == 0) {
            int row = holder == dataEntity ? 0 : getEntryEntity(entryOf(name)).indexOf(holder);
            PropertyChangedArgs args = new PropertyChangedArgs(holder.getDynamicObjectType().getProperty(name),
                    new ChangeData[] {new ChangeData(row, holder, oldValue, newValue)});
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** Whether the stored bills hold text in the header field. */
    private boolean holdsText(String name) {
        return entryOf(name) == null && DataStore.all(entityNumber).stream().anyMatch(b -> b.getValues().get(name) instanceof String);
    }

    /** A reference set by primary key becomes the stored object (an object with that id alone when none is stored). */
    private static Object convert(DynamicProperty property, Object oldValue, Object value) {
        if (value instanceof Object[] && property != null && property.getEntryType() != null) {
            return multiBasedata(property, (Object[]) value);
        }
        String base = property == null ? null : property.getBaseEntityId();
        if (value instanceof DynamicObject || value instanceof DynamicObjectCollection || value == null) {
            return value;
        }
        if (value instanceof Object[] && oldValue instanceof DynamicObjectCollection) {
            // a multi-select field: one row per id, the object under fbasedataid
            DynamicObjectCollection old = (DynamicObjectCollection) oldValue;
            DynamicObjectCollection rows = new DynamicObjectCollection(old.getDynamicObjectType(), old.getParent());
            for (Object id : (Object[]) value) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", convert(old.getDynamicObjectType().getProperty("fbasedataid"), null, id));
                row.set("fbasedataid_id", id);
            }
            return rows;
        }
        if (base == null && oldValue instanceof DynamicObject) {
            base = ((DynamicObject) oldValue).getDynamicObjectType().getName();
        }
        if (base != null) {
            if (value instanceof String && ((String) value).isEmpty() || Values.compare(value, 0L) == 0) {
                return null;
            }
            DynamicObject found = DataStore.find(base, value);
            if (found == null) {
                found = new DynamicObject(DataStore.type(base));
                found.set("id", value);
            }
            return found;
        }
        if (oldValue instanceof BigDecimal && value instanceof Number) {
            return Values.toDecimal(value);
        }
        return value;
    }

    /**
     * A multi-select base-data field set by primary keys: rows of its entry, each referring to one
     * object by "fbasedataid" (and its id in "fbasedataid_id").
     */
    private static DynamicObjectCollection multiBasedata(DynamicProperty property, Object[] pks) {
        DynamicObjectType rowType = property.getEntryType();
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        DynamicProperty ref = rowType.getProperty("fbasedataid");
        for (Object pk : pks) {
            DynamicObject row = new DynamicObject(rowType);
            row.set("fbasedataid", convert(ref, null, pk));
            row.set("fbasedataid_id", pk);
            rows.add(row);
        }
        return rows;
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Values.compare(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue()) == 0;
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            return Values.compare(oldValue, newValue) == 0;
        }
        return Objects.equals(oldValue, newValue);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /**
     * The rows of the entry; for a sub-entry (an entry of an entry's rows) those under the current
     * row of its parent entry (none without one).
     */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        int parentRow = getEntryCurrentRowIndex(parent);
        DynamicObjectCollection parents = getEntryEntity(parent);
        return parentRow >= 0 && parentRow < parents.size() ? parents.get(parentRow).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(getDataEntityType().findProperty(entryKey).getEntryType(), null);
    }

    /** The entry whose rows hold the sub-entry, or null when entryKey is no sub-entry. */
    public String parentEntryOf(String entryKey) {
        if (getDataEntityType().getProperty(entryKey) != null) {
            return null;
        }
        for (DynamicProperty property : getDataEntityType().getProperties().toArray(new DynamicProperty[0])) {
            DynamicObjectType rowType = property.getEntryType();
            DynamicProperty sub = rowType == null ? null : rowType.getProperty(entryKey);
            if (sub != null && sub.getEntryType() != null) {
                return property.getName();
            }
        }
        return null;
    }

    /** The sub-entry whose rows carry the field, or null. */
    private String subEntryOf(String name) {
        for (DynamicProperty property : getDataEntityType().getProperties().toArray(new DynamicProperty[0])) {
            DynamicObjectType rowType = property.getEntryType();
            for (DynamicProperty sub : rowType == null ? new DynamicProperty[0] : rowType.getProperties().toArray(new DynamicProperty[0])) {
                if (sub.getEntryType() != null && sub.getEntryType().getProperty(name) != null) {
                    return sub.getName();
                }
            }
        }
        return null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int row = focusRows.getOrDefault(entryKey, 0);
        return getEntryRowCount(entryKey) == 0 ? -1 : Math.min(row, getEntryRowCount(entryKey) - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        focusRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        setFieldDefaults(row, entryKey);
        row.set("id", DataStore.newId());
        rows.add(row);
        if (rowIndex < rows.size() - 1) {
            rows.remove(rows.size() - 1);
            rows.add(rowIndex, row);
        }
        renumber(rows);
        focusRows.put(entryKey, rowIndex);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(getDataEntityType().findProperty(entryKey),
                new RowDataEntity[] {new RowDataEntity(rowIndex, row)});
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterAddRow(args);
        }
        return rowIndex;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int row : rowIndexs) {
            if (row >= 0 && row < rows.size()) {
                gone.add(rows.get(row));
            }
        }
        rows.removeAll(gone);
        renumber(rows);
        dataChanged = true;
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(getDataEntityType().findProperty(entryKey), rowIndexs);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDeleteRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        int[] all = new int[getEntryRowCount(entryKey)];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryKey, all);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
