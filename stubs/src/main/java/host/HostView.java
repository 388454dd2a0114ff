// The host stand-in's form view: holds a form's model, controls, cache and plug-ins, fires their events, and keeps what the user saw.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class HostView implements IFormView {

    private static final String LIST_KEY = "billlistap";

    private final FormShowParameter parameter;
    private final HostView parent;
    private final List<AbstractFormPlugin> plugins;
    private final HostModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final List<String> seen = new ArrayList<>();
    private final List<HostView> children = new ArrayList<>();
    private int printed;
    private Object returnedData;
    private boolean closed;

    HostView(FormShowParameter parameter, HostView parent, List<AbstractFormPlugin> plugins, String entity) {
        this.parameter = parameter;
        this.parent = parent;
        this.plugins = plugins;
        this.model = new HostModel(entity);
    }

    /** Opens the form: the platform's opening events, with the data loaded, listed or created new. */
    void open() {
        plugins.forEach(p -> p.setView(this));
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        if (isList()) {
            loadList();
        } else if (parameter instanceof BaseShowParameter && ((BaseShowParameter) parameter).getPkId() != null) {
            model.load(((BaseShowParameter) parameter).getPkId());
        } else {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    public boolean isList() {
        return parameter instanceof ListShowParameter;
    }

    private void listPlugins(Consumer<AbstractListPlugin> event) {
        plugins.stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast).forEach(event);
    }

    private void loadList() {
        SetFilterEvent event = new SetFilterEvent(this, null);
        listPlugins(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        List<DynamicObject> rows = DataStore.query(model.getEntity(), filters.toArray(new QFilter[0]));
        if (event.getOrderBy() != null) {
            rows.sort(order(event.getOrderBy()));
        }
        BillList list = getControl(LIST_KEY);
        list.setRows(rows);
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> field = Comparator.comparing(row -> first(row, words[0]), QFilter::compare);
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? field.reversed() : field);
        }
        return order;
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> values = DataStore.values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = isList() && LIST_KEY.equals(k) ? new BillList() : FormHost.newControl(parameter.getFormId(), k);
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public void showTipNotification(String message) {
        seen.add("tip: " + message);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        seen.add("shown: " + shown.getFormId() + " (" + shown.getOpenStyle().getShowType()
                + (shown.getOpenStyle().getTargetKey() == null ? "" : " in " + shown.getOpenStyle().getTargetKey())
                + ") " + shown.getCustomParams());
        children.add(FormHost.open(shown, this));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).getState().put("enable", enable);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        ((Map<String, Object>) getControl(key).getState().computeIfAbsent("metadata", k -> new LinkedHashMap<>()))
                .putAll(metadata);
    }

    public void returnDataToParent(Object data) {
        returnedData = data;
        seen.add("returned to parent: " + data);
    }

    public void close() {
        closed = true;
        seen.add("closed");
    }

    // ---- the user's actions ----

    /** Clicks a control: its listeners get beforeClick, then click unless one cancelled it. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        for (ClickListener listener : listeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject click = new EventObject(control);
        listeners.forEach(listener -> listener.click(click));
        if (isList() && "btnok".equals(key)) {
            // a lookup list's OK: the selected rows go back to the parent, and the list closes
            BillList list = getControl(LIST_KEY);
            returnDataToParent(list.getSelectedRows());
            close();
        }
    }

    /** Selects the list rows with these ids. */
    public void selectRows(Object... pkIds) {
        BillList list = getControl(LIST_KEY);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pkId : pkIds) {
            DynamicObject row = list.getRows().stream().filter(r -> QFilter.compare(r.getPkValue(), pkId) == 0)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("The list shows no row with id " + pkId));
            selected.add(new ListSelectedRow(row.getPkValue()));
        }
        list.setSelectedRows(selected);
    }

    /**
     * Opens the filter of a list column: the plug-ins may narrow its options, which are the column's values
     * in the listed rows (for "a.b", the distinct references under "a", shown by their "b").
     */
    public List<Object> filterColumn(String fieldName) {
        SetFilterEvent event = new SetFilterEvent(this, fieldName);
        listPlugins(p -> p.filterColumnSetFilter(event));
        int dot = fieldName.lastIndexOf('.');
        String refPath = dot < 0 ? fieldName : fieldName.substring(0, dot);
        BillList list = getControl(LIST_KEY);
        Set<Object> options = new LinkedHashSet<>();
        for (DynamicObject row : list.getRows()) {
            for (Object ref : DataStore.values(row, refPath)) {
                if (ref instanceof DynamicObject) {
                    if (event.getCustomQFilters().stream().allMatch(f -> f.matches((DynamicObject) ref))) {
                        options.add(dot < 0 ? ref : ((DynamicObject) ref).get(fieldName.substring(dot + 1)));
                    }
                } else if (ref != null) {
                    options.add(ref);
                }
            }
        }
        seen.add("filter " + fieldName + (event.getCustomQFilters().isEmpty() ? "" : " where " + event.getCustomQFilters())
                + ": " + options);
        return new ArrayList<>(options);
    }

    // ---- what the user sees ----

    public HostView getParent() {
        return parent;
    }

    public List<HostView> getChildren() {
        return children;
    }

    /** Everything shown to the user so far: notifications, forms shown, data returned, filters. */
    public List<String> getSeen() {
        return seen;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<DynamicObject> getListRows() {
        return isList() ? ((BillList) getControl(LIST_KEY)).getRows() : new ArrayList<>();
    }

    /** The form as the user sees it now: fields, rows, controls, and what was shown since the last call. */
    public String describe() {
        StringBuilder out = new StringBuilder("[" + parameter.getFormId() + "]" + (closed ? " (closed)" : "") + "\n");
        if (isList()) {
            BillList list = getControl(LIST_KEY);
            list.getRows().forEach(row -> out.append("  row ").append(row).append('\n'));
            if (!list.getSelectedRows().isEmpty()) {
                out.append("  selected ").append(list.getSelectedRows()).append('\n');
            }
        } else {
            model.getDataEntity().toMap().forEach((name, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) value).forEach(row -> out.append("  ").append(name).append(" row ")
                            .append(row).append('\n'));
                } else if (value != null) {
                    out.append("  ").append(name).append(" = ").append(value).append('\n');
                }
            });
        }
        controls.forEach((key, control) -> {
            if (!control.getState().isEmpty() && !(control instanceof BillList)) {
                out.append("  control ").append(key).append(' ').append(control.getState()).append('\n');
            }
        });
        seen.subList(printed, seen.size()).forEach(line -> out.append("  ").append(line).append('\n'));
        printed = seen.size();
        return out.toString();
    }

    @Override
    public String toString() {
        return parameter.getFormId() + " " + plugins.stream().map(p -> p.getClass().getSimpleName())
                .collect(Collectors.toList()) + (parent == null ? "" : " child of " + parent.parameter.getFormId());
    }
}
