// The host stand-in's data model of a form: the header row, its entries and their current rows; a change fires the plug-ins' field events.
package host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.id.ID;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;

public class HostModel extends BaseModel {

    private final HostView view;
    private final String entity;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** The entry whose rows were last created: a field not seen yet in any entry, set on a row, is taken to be its. */
    private String lastEntry;
    private boolean initializing;
    private DynamicObjectType type;

    HostModel(HostView view, String entity) {
        this.view = view;
        this.entity = entity;
        createNewData();
    }

    /** While a form opens, fields set by its plug-ins fire no change events. */
    void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    /** The type a plug-in gave the form's data (with properties registered at run time). */
    void setEntityType(DynamicObjectType type) {
        this.type = type;
        createNewData();
    }

    void createNewData() {
        dataEntity = new DynamicObject(type != null ? type : new DynamicObjectType(entity));
        defaults("").forEach(dataEntity::set);
        currentRows.clear();
    }

    /** The form now shows this row. */
    @Override
    public void createNewData(DynamicObject row) {
        dataEntity = row;
        currentRows.clear();
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the platform keeps the entry in its cache; the host's model holds the rows themselves
    }

    /** Loads the stored row with this id, as the platform does when a bill is opened. */
    void load(Object pkId) {
        dataEntity = DataStore.query(entity, new QFilter("id", "=", pkId)).stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No " + entity + " row with id " + pkId));
        currentRows.clear();
    }

    /** The start values of a new form's fields ("") or of a new row's fields ("ENTRY."). */
    private Map<String, Object> defaults(String prefix) {
        Map<String, Object> defaults = new java.util.LinkedHashMap<>();
        FormHost.defaults(view.getFormShowParameter().getFormId()).forEach((name, value) -> {
            if (name.startsWith(prefix) && name.indexOf('.', prefix.length()) < 0) {
                defaults.put(name.substring(prefix.length()), value);
            }
        });
        return defaults;
    }

    public String getEntity() {
        return entity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    /**
     * The entry that holds this field: one whose rows have it, or a sub-entry (of the current row of its parent
     * entry) whose rows have it; else none (a header field).
     */
    String entryOf(String name) {
        String declared = FormHost.entryOfField(view.getFormShowParameter().getFormId(), name);
        if (declared != null) {
            return declared;
        }
        for (Map.Entry<String, Object> property : dataEntity.toMap().entrySet()) {
            if (property.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) property.getValue();
                if (rows.stream().anyMatch(row -> row.toMap().containsKey(name))) {
                    return property.getKey();
                }
                DynamicObject current = getEntryRowEntity(property.getKey(), getEntryCurrentRowIndex(property.getKey()));
                if (current != null) {
                    for (Map.Entry<String, Object> sub : current.toMap().entrySet()) {
                        if (sub.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) sub.getValue())
                                .stream().anyMatch(row -> row.toMap().containsKey(name))) {
                            return sub.getKey();
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Object getValue(String name) {
        if ("id".equals(name) && dataEntity.getPkValue() == null) {
            // a new bill's primary key, until its save gives it one
            return 0L;
        }
        String entry = dataEntity.toMap().containsKey(name) ? null : entryOf(name);
        String formId = view.getFormShowParameter().getFormId();
        if (entry == null && dataEntity.get(name) == null && "multi".equals(FormHost.property(formId + ".type." + name))) {
            // an empty multi base-data field holds no rows
            dataEntity.set(name, FormHost.reference(formId, name, ""));
        }
        return entry == null ? dataEntity.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        DynamicObject row = entry == null ? null : getEntryRowEntity(entry, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = dataEntity.toMap().containsKey(name) ? null : entryOf(name);
        if (entry == null) {
            change(name, value, dataEntity, -1);
        } else {
            setValue(name, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            entry = lastEntry;
        }
        DynamicObject row = entry == null ? null : getEntryRowEntity(entry, rowIndex);
        if (row != null) {
            // a value for a row that does not exist goes nowhere
            change(name, value, row, rowIndex);
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        String parent = parentEntry(entryOf(name));
        if (parent != null) {
            setEntryCurrentRowIndex(parent, parentRowIndex);
        }
        setValue(name, value, rowIndex);
    }

    private void change(String name, Object value, DynamicObject row, int rowIndex) {
        Object newValue = FormHost.reference(view.getFormShowParameter().getFormId(), name, value);
        Object oldValue = row.get(name);
        if (row.toMap().containsKey(name) && QFilter.compare(oldValue, newValue) == 0
                && (oldValue == null) == (newValue == null)) {
            return;
        }
        if (initializing) {
            row.set(name, newValue);
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(name,
                FormHost.referencedEntity(view.getFormShowParameter().getFormId(), name) != null,
                new ChangeData(rowIndex, row, oldValue, newValue));
        view.plugins().forEach(p -> p.beforePropertyChanged(args));
        row.set(name, newValue);
        if (row.getDynamicObjectType() != null) {
            row.getDynamicObjectType().getProperties().stream().filter(property -> property.getName().equals(name))
                    .forEach(property -> row.getDataEntityState().setBizChanged(property.getOrdinal(), true));
        }
        view.plugins().forEach(p -> p.propertyChanged(args));
    }

    /**
     * The rows of an entry; a sub-entry's are those of the current row of its parent entry (on the platform an entry
     * read by its key answers its sub-entry rows of the focused parent row).
     */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        String parent = parentEntry(entryName);
        if (parent != null) {
            DynamicObjectCollection parents = dataEntity.getDynamicObjectCollection(parent);
            int current = getEntryCurrentRowIndex(parent);
            return current < parents.size() ? parents.get(current).getDynamicObjectCollection(entryName)
                    : new DynamicObjectCollection(new DynamicObjectType(entryName));
        }
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    /** The entry whose rows hold this sub-entry; none for an entry of the header. */
    private String parentEntry(String entryName) {
        if (entryName == null || dataEntity.toMap().containsKey(entryName)) {
            return null;
        }
        for (Map.Entry<String, Object> property : dataEntity.toMap().entrySet()) {
            if (property.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) property.getValue())
                    .stream().anyMatch(row -> row.get(entryName) instanceof DynamicObjectCollection)) {
                return property.getKey();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] created = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entryName));
            row.set("id", ID.genLongId());
            row.set("seq", rows.size() + 1);
            defaults(entryName + ".").forEach(row::set);
            rows.add(row);
            created[i] = rows.size() - 1;
        }
        lastEntry = entryName;
        return created;
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return batchCreateNewEntryRow(entryName, 1)[0];
    }

    /** New rows with the values of the setter (an id or seq it gives is kept), in the fields' types. */
    @Override
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter values) {
        int first = getEntryRowCount(entryName);
        int[] created = batchCreateNewEntryRow(entryName, values.getCount());
        String formId = view.getFormShowParameter().getFormId();
        for (int row = 0; row < values.getCount(); row++) {
            DynamicObject entryRow = getEntryEntity(entryName).get(first + row);
            values.getRow(row).forEach((name, value) -> {
                if (value != null || !"id".equals(name) && !"seq".equals(name)) {
                    entryRow.set(name, FormHost.reference(formId, name, value));
                }
            });
        }
        return created;
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[]{rowIndex});
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        // the host does not ask the user about unsaved changes, so it keeps no changed flag
    }

    /** Moves a row of an entry one place up (-1) or down (+1). */
    void moveEntryRow(String entryName, int rowIndex, int step) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int other = rowIndex + step;
        if (rowIndex >= 0 && other >= 0 && other < rows.size()) {
            rows.add(other, rows.remove(rowIndex));
            renumber(rows);
            currentRows.put(entryName, other);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).toMap().containsKey("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }
}
