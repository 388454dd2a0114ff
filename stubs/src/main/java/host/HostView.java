// The host stand-in's form view: holds a form's model, controls, cache and plug-ins, fires their events, runs operations, and keeps what the user saw.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DecimalPrecision;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HostView implements IFormView, ListView {

    private static final String LIST_KEY = "billlistap";
    private static final List<HostView> PENDING_CLOSES = new ArrayList<>();
    /** What the client answers when a request ends (a row click for a selection made by code), each a request of its own. */
    private static final List<Runnable> CLIENT_REPLIES = new ArrayList<>();
    private static int requestDepth;
    private static final Map<String, HostView> PAGES = new java.util.HashMap<>();

    private final FormShowParameter parameter;
    private final HostView parent;
    private List<AbstractFormPlugin> plugins;
    private final HostModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final List<String> seen = new ArrayList<>();
    private final List<HostView> children = new ArrayList<>();
    private final List<Map<String, Object>> listDisplay = new ArrayList<>();
    private final Map<String, String> captions = new LinkedHashMap<>();
    private Object focusRowPkId;
    private int printed;
    private Object returnedData;
    private boolean closed;
    private OperationStatus status;
    private ConfirmCallBackListener pendingConfirm;
    private final String pageId;

    HostView(FormShowParameter parameter, HostView parent, String entity) {
        this.parameter = parameter;
        this.parent = parent;
        this.status = parameter.getStatus();
        this.pageId = parameter.getPageId();
        this.model = new HostModel(this, entity);
        PAGES.put(pageId, this);
    }

    /** The form shown on a page. */
    public static HostView page(String pageId) {
        return PAGES.get(pageId);
    }

    List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** Opens the form: the platform's opening events, with the data loaded, listed or created new. */
    void open() {
        createPlugins();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            // a plug-in kept the form from opening
            closed = true;
            seen.add("not opened");
            return;
        }
        status = parameter.getStatus();
        // the controls a plug-in makes at run time: their metadata goes to the client, which the host has not
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(this, new MainEntityType(model.getEntity()));
        plugins.forEach(p -> p.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            model.setEntityType(entityType.getNewEntityType());
        }
        loadData();
    }

    /**
     * The platform creates a form's plug-ins anew for each request, so what a plug-in keeps in its own fields lasts
     * one request; they register their listeners again. The form's data, controls and page cache stay.
     */
    private void createPlugins() {
        plugins = FormHost.plugins(parameter);
        controls.values().forEach(Control::clearListeners);
        plugins.forEach(p -> p.setView(this));
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
    }

    /**
     * A user's action is a new request: every open form of the window gets new plug-ins, and a form closed during
     * the request tells its parent when the request ends, with the data it returned.
     */
    private <T> T request(Supplier<T> action) {
        boolean outer = requestDepth == 0;
        if (outer) {
            HostView root = this;
            while (root.parent != null) {
                root = root.parent;
            }
            root.renewPlugins();
        }
        requestDepth++;
        T result;
        try {
            result = action.get();
            while (outer && !PENDING_CLOSES.isEmpty()) {
                PENDING_CLOSES.remove(0).callBackParent();
            }
        } finally {
            requestDepth--;
            if (outer) {
                PENDING_CLOSES.clear();
            }
        }
        answerClient();
        return result;
    }

    /** Outside a request, the client's answers to the last one come in, in turn. */
    static void answerClient() {
        while (requestDepth == 0 && !CLIENT_REPLIES.isEmpty()) {
            CLIENT_REPLIES.remove(0).run();
        }
    }

    /** The client clicks the first row of a selection that a plug-in made (a row the grid has) once the request ends. */
    public void answerRowClick(String entry, int row) {
        CLIENT_REPLIES.add(() -> {
            if (!closed && row >= 0 && row < model.getEntryRowCount(entry)) {
                selectEntryRows(entry, row);
            }
        });
    }

    private void request(Runnable action) {
        request(() -> {
            action.run();
            return null;
        });
    }

    private void renewPlugins() {
        if (!closed) {
            createPlugins();
            children.forEach(HostView::renewPlugins);
        }
    }

    /** Loads or creates the form's data and binds it; fields set meanwhile fire no change events, as on the platform. */
    private void loadData() {
        initializing(this::bindData);
    }

    /** Runs what binds the form's data: fields set meanwhile fire no change events. */
    private void initializing(Runnable binding) {
        model.setInitializing(true);
        try {
            binding.run();
        } finally {
            model.setInitializing(false);
        }
    }

    private void bindData() {
        EventObject e = new EventObject(this);
        if (isList()) {
            loadList();
        } else if (pkId() != null) {
            model.load(pkId());
            plugins.forEach(p -> p.afterLoadData(e));
        } else {
            BizDataEventArgs bizData = new BizDataEventArgs(this);
            plugins.forEach(p -> p.createNewData(bizData));
            if (bizData.getDataEntity() != null) {
                model.createNewData((DynamicObject) bizData.getDataEntity());
            } else {
                model.createNewData();
            }
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        fireBindEvents();
    }

    private void fireBindEvents() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    private Object pkId() {
        return parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
    }

    public boolean isList() {
        return parameter instanceof ListShowParameter;
    }

    private boolean isBill() {
        return pkId() != null || plugins.stream().anyMatch(HRDataBaseEdit.class::isInstance);
    }

    private void listPlugins(Consumer<AbstractListPlugin> event) {
        plugins.stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast).forEach(event);
    }

    private void loadList() {
        ListShowParameter listParameter = (ListShowParameter) parameter;
        SetFilterEvent event = new SetFilterEvent(this, null);
        event.getQFilters().addAll(listParameter.getListFilterParameter().getQFilters());
        event.getQFilters().addAll(commonFilters());
        listPlugins(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        String orderBy = event.getOrderBy() != null ? event.getOrderBy() : listParameter.getListFilterParameter().getOrderBy();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.setQuery(model.getEntity(), filters.stream().filter(f -> f != null).collect(Collectors.toList()),
                orderBy == null ? null : DataStore.order(orderBy));
        List<DynamicObject> rows = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
        BillList list = getControl(LIST_KEY);
        list.setRows(rows);
        List<String> declared = listForms().stream().flatMap(form -> FormHost.columns(form).stream()).distinct()
                .collect(Collectors.toList());
        List<String> listColumns = createListColumns(declared);
        DynamicObjectCollection pageData = new DynamicObjectCollection(new DynamicObjectType(model.getEntity()));
        pageData.addAll(rows);
        listPlugins(p -> p.beforePackageData(new BeforePackageDataEvent(this, pageData)));
        listDisplay.clear();
        for (DynamicObject row : rows) {
            Set<String> columns = new LinkedHashSet<>(row.toMap().keySet());
            columns.addAll(listColumns);
            // a column of the metadata that a plug-in took away is not shown
            declared.stream().filter(column -> !listColumns.contains(column)).forEach(columns::remove);
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String column : columns) {
                PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(column), row, row.get(column));
                listPlugins(p -> p.packageData(cell));
                shown.put(column, cell.getFormatValue());
            }
            listDisplay.add(shown);
        }
    }

    /** The forms whose metadata describes the list: the list form, the bill form it lists, and their entity. */
    private List<String> listForms() {
        Set<String> forms = new LinkedHashSet<>();
        forms.add(parameter.getFormId());
        if (((ListShowParameter) parameter).getBillFormId() != null) {
            forms.add(((ListShowParameter) parameter).getBillFormId());
        }
        forms.add(model.getEntity());
        return new ArrayList<>(forms);
    }

    /**
     * The filters of the list's common filter ("FORM.filtercolumns=a,b"): the values its columns start with, which the
     * plug-ins may set.
     */
    private List<QFilter> commonFilters() {
        List<FilterColumn> filterColumns = listForms().stream()
                .flatMap(form -> FormHost.list(form + ".filtercolumns").stream()).distinct().map(FilterColumn::new)
                .collect(Collectors.toList());
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        listPlugins(p -> p.filterContainerInit(args));
        return filterColumns.stream().filter(column -> column.getDefaultValues().length > 0)
                .map(column -> new QFilter(column.getFieldName(), "in", Arrays.asList(column.getDefaultValues())))
                .collect(Collectors.toList());
    }

    /**
     * The list's columns: those of the metadata ("FORM.columns", in the column groups "FORM.columngroups"), as the
     * plug-ins change them; their captions are kept for an export.
     */
    private List<String> createListColumns(List<String> declared) {
        List<IListColumn> columns = declared.stream().map(ListColumn::new).collect(Collectors.toList());
        List<IListColumn> groups = listForms().stream().flatMap(form -> FormHost.list(form + ".columngroups").stream())
                .distinct().map(ListColumnGroup::new).collect(Collectors.toList());
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns, groups);
        listPlugins(p -> p.beforeCreateListColumns(args));
        captions.clear();
        args.getListColumns().stream().filter(ListColumn.class::isInstance).map(ListColumn.class::cast)
                .forEach(column -> captions.put(column.getListFieldKey(), column.getCaption()));
        return args.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    // ---- IFormView ----

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = isList() && LIST_KEY.equals(k) ? new BillList() : FormHost.newControl(parameter.getFormId(), k);
            if (control.getClass() == Control.class && plugins != null) {
                // a control the metadata does not describe: a plug-in may build it (a page added at run time)
                OnGetControlArgs args = new OnGetControlArgs(this, k);
                plugins.forEach(p -> p.onGetControl(args));
                if (args.getControl() != null) {
                    return args.getControl();
                }
            }
            if (control.getClass() == Control.class && model.getDataEntity().get(k) instanceof DynamicObjectCollection) {
                // the grid of an entry has the entry's key
                control = new EntryGrid();
            }
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    @Override
    public HostModel getModel() {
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

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public HostView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) new ClientViewProxy(this);
    }

    @Override
    public void showTipNotification(String message) {
        seen.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        seen.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        seen.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        showMessage(message, null, MessageTypes.Default);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        seen.add("message: " + message + (detail == null ? "" : " - " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result, String operationName) {
        // a line for each row refused
        for (String message : Objects.toString(result.getMessage(), "").split("\n")) {
            seen.add("operation " + operationName + (result.isSuccess() ? " succeeded" : " failed")
                    + (message.isEmpty() ? "" : ": " + message));
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        seen.add("operation " + (result.isSuccess() ? "succeeded" : "failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        seen.add("confirm (" + options + "): " + message);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message + " - " + detail, options, listener);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        seen.add("shown: " + shown.getFormId() + (shown instanceof ListShowParameter
                ? " listing " + ((ListShowParameter) shown).getBillFormId() : "") + " (" + shown.getOpenStyle().getShowType()
                + (shown.getOpenStyle().getTargetKey() == null ? "" : " in " + shown.getOpenStyle().getTargetKey())
                + ") " + shown.getCustomParams().entrySet().stream().map(e -> e.getKey() + "=" + brief(e.getValue()))
                .collect(Collectors.joining(", ", "{", "}")));
        shown.setParentFormId(parameter.getFormId());
        children.add(FormHost.open(shown, this));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).getState().put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).getState().put("enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            getControl(key).getState().put(rowIndex < 0 ? "enable" : "enable[" + rowIndex + "]", enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        parameter.setStatus(status);
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void updateView() {
        // the platform binds the form's values to the client again (its plug-ins' bind events, as on opening); the host
        // has no client
        initializing(this::fireBindEvents);
    }

    @Override
    public void updateView(String key) {
        // the platform sends the value to the client; the host has no client
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // the platform sends the value to the client; the host has no client
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model.getEntity();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        ((Map<String, Object>) getControl(key).getState().computeIfAbsent("metadata", k -> new LinkedHashMap<>()))
                .putAll(metadata);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the platform sends the other form's changes to the client; the host has no client
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
        seen.add("returned to parent: " + data);
    }

    @Override
    public IFormView getView(String pageId) {
        return page(pageId);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        seen.add("field tip: " + fieldTip.getFieldKey() + ": " + fieldTip.getTip());
    }

    /** Closes the form; the plug-in named in its close callback hears of it, with the data the form returned. */
    @Override
    public void close() {
        plugins.forEach(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        seen.add("closed");
        if (parent != null && parameter.getCloseCallBack() != null) {
            PENDING_CLOSES.add(this);
        }
    }

    private void callBackParent() {
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack.getPlugin() instanceof BasedataEdit) {
            // a selector opened by a base-data field: the platform fills the field with the rows chosen
            if (returnedData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnedData).isEmpty()) {
                parent.model.setValue(callBack.getActionId(),
                        ((ListSelectedRowCollection) returnedData).get(0).getPrimaryKeyValue());
            }
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnedData);
        parent.plugins.stream().filter(p -> p.getClass() == callBack.getPlugin().getClass())
                .forEach(p -> p.closedCallBack(event));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        if (isList()) {
            selected.addAll(((BillList) getControl(LIST_KEY)).getSelectedRows());
        }
        if (isList() && selected.isEmpty() && FormHost.list("list.selectionops").contains(operateKey)) {
            // an operation on the selected rows of a list: the platform refuses it when none is selected
            showTipNotification("请选择要执行的数据。");
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        plugins.forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        new Operations(this, operateKey).run(result);
        if (!result.isSuccess() && result.getMessage() != null) {
            seen.add("error: " + result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        // the messages of the rows refused, as the plug-ins left them
        result.getAllErrorOrValidateInfo().forEach(info -> seen.add("error: " + info.getMessage()));
        return result;
    }

    /** What the platform's operations do to the form's data: save, delete, status changes, entry rows, refresh. */
    private static final class Operations {

        private final HostView view;
        private final String type;
        private final String entry;

        Operations(HostView view, String operateKey) {
            this.view = view;
            String[] spec = FormHost.operation(view.isList() ? view.listForms()
                    : Collections.singletonList(view.parameter.getFormId()), operateKey).split("@");
            this.type = spec[0];
            this.entry = spec.length > 1 ? spec[1] : null;
        }

        void run(OperationResult result) {
            HostModel model = view.model;
            switch (type) {
                case "save":
                case "submit":
                case "audit":
                case "unaudit":
                case "enable":
                case "disable":
                    if (view.isList()) {
                        changeSelected(result);
                    } else if (checkMustInput(result) && view.isBill()) {
                        setStatus(model.getDataEntity());
                        store(model.getDataEntity(), result);
                        view.seen.add("success: " + type + " done");
                    }
                    break;
                case "delete":
                    List<Object> ids = view.isList() ? view.selectedIds() : listOf(model.getDataEntity().getPkValue());
                    DataStore.rows(model.getEntity()).removeIf(row -> ids.stream().anyMatch(id -> QFilter.compare(id, row.getPkValue()) == 0));
                    result.getSuccessPkIds().addAll(ids);
                    break;
                case "validate":
                    checkMustInput(result);
                    break;
                case "finish":
                case "suspend":
                case "return":
                    // the operation service's operation on the form's row, or on the rows selected in a list
                    DynamicObject[] rows = view.isList()
                            ? DataStore.query(model.getEntity(), new QFilter("id", "in", view.selectedIds())).toArray(new DynamicObject[0])
                            : new DynamicObject[]{model.getDataEntity()};
                    OperationResult done = OperationServiceHelper.executeOperate(type, model.getEntity(), rows,
                            OperateOption.create());
                    result.setSuccess(done.isSuccess());
                    result.setMessage(done.getMessage());
                    result.getSuccessPkIds().addAll(done.getSuccessPkIds());
                    result.getAllErrorOrValidateInfo().addAll(done.getAllErrorOrValidateInfo());
                    break;
                case "newentry":
                    model.setEntryCurrentRowIndex(entry, model.batchCreateNewEntryRow(entry, 1)[0]);
                    break;
                case "deleteentry":
                    model.deleteEntryRows(entry, view.entryRows(entry));
                    break;
                case "moveentryup":
                case "moveentrydown":
                    model.moveEntryRow(entry, model.getEntryCurrentRowIndex(entry), "moveentryup".equals(type) ? -1 : 1);
                    break;
                case "refresh":
                    view.loadData();
                    break;
                case "modify":
                    view.parameter.setStatus(OperationStatus.EDIT);
                    view.status = OperationStatus.EDIT;
                    view.loadData();
                    break;
                case "close":
                    view.close();
                    break;
                default:
                    // an operation with no work of its own passes on a list's selected rows
                    if (view.isList()) {
                        result.getSuccessPkIds().addAll(view.selectedIds());
                    }
                    break;
            }
            if (view.isList() && !"refresh".equals(type)) {
                view.loadData();
            }
        }

        /** The fields the form's metadata ("FORM.mustinput=a,b") or its plug-ins made required must have a value. */
        private boolean checkMustInput(OperationResult result) {
            Set<String> required = new LinkedHashSet<>(FormHost.list(view.parameter.getFormId() + ".mustinput"));
            view.controls.forEach((key, control) -> {
                if (Boolean.TRUE.equals(control.getState().get("mustInput"))) {
                    required.add(key);
                }
            });
            for (String field : required) {
                Object value = view.model.getValue(field);
                if (value == null || "".equals(value) || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()) {
                    result.setSuccess(false);
                    result.setMessage("Field " + field + " must be filled in.");
                    return false;
                }
            }
            return true;
        }

        private void setStatus(DynamicObject row) {
            switch (type) {
                case "submit":
                    row.set("status", "B");
                    break;
                case "audit":
                    row.set("status", "C");
                    break;
                case "unaudit":
                    row.set("status", "A");
                    break;
                case "enable":
                case "disable":
                    row.set("enable", "enable".equals(type) ? "1" : "0");
                    break;
                default:
                    if (row.get("status") == null) {
                        row.set("status", "A");
                    }
                    break;
            }
        }

        private void changeSelected(OperationResult result) {
            for (Object id : view.selectedIds()) {
                DataStore.rows(view.model.getEntity()).stream().filter(row -> QFilter.compare(id, row.getPkValue()) == 0)
                        .forEach(this::setStatus);
                result.getSuccessPkIds().add(id);
            }
        }

        private void store(DynamicObject row, OperationResult result) {
            Object id = DataStore.save(view.model.getEntity(), row);
            result.getSuccessPkIds().add(id);
            if (view.parameter instanceof BaseShowParameter) {
                // a refresh reloads the saved row
                ((BaseShowParameter) view.parameter).setPkId(id);
            }
        }

        private static List<Object> listOf(Object id) {
            List<Object> ids = new ArrayList<>();
            ids.add(id);
            return ids;
        }
    }

    private List<Object> selectedIds() {
        return ((BillList) getControl(LIST_KEY)).getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
    }

    private int[] entryRows(String entry) {
        int[] selected = ((EntryGrid) getControl(entry)).getSelectRows();
        return selected.length > 0 ? selected : new int[]{model.getEntryCurrentRowIndex(entry)};
    }

    /** The platform's base-data selector of a field: its listeners may change the list or show it themselves. */
    public void openF7(BasedataEdit field) {
        ListShowParameter f7 = new ListShowParameter();
        f7.setFormId("bos_listf7");
        f7.setBillFormId(FormHost.referencedEntity(parameter.getFormId(), field.getKey()));
        f7.getListFilterParameter().getQFilters().addAll(field.getQFilters());
        f7.setCloseCallBack(new CloseCallBack(field, field.getKey()));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(field, f7);
        int shownBefore = children.size();
        for (BeforeF7SelectListener listener : field.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        f7.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        boolean shownByListener = children.subList(shownBefore, children.size()).stream()
                .anyMatch(child -> child.parameter == f7);
        if (!event.isCancel() && !shownByListener) {
            showForm(f7);
        }
    }

    // ---- the user's actions ----

    /** Clicks a control: its listeners get beforeClick, then click unless one cancelled it. */
    public void click(String key) {
        request(() -> {
            Control control = getControl(key);
            if (!usable(key)) {
                // the platform does not show the control in the row, or shows it disabled: the user cannot click it
                seen.add("unusable: " + key + " takes no click");
                return;
            }
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).click();
                return;
            }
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
            String operation = FormHost.buttonOperation(parameter.getFormId(), key);
            if (operation != null) {
                invokeOperation(operation);
            } else if (isList() && "btnok".equals(key)) {
                // a lookup list's OK: the selected rows go back to the parent, and the list closes
                returnDataToParent(((BillList) getControl(LIST_KEY)).getSelectedRows());
                close();
            }
        });
    }

    /** Clicks a toolbar item: the listeners of the form's toolbars get beforeItemClick, then itemClick unless cancelled. */
    public void itemClick(String itemKey) {
        request(() -> {
            List<ItemClickListener> listeners = controls.values().stream().filter(Toolbar.class::isInstance)
                    .flatMap(toolbar -> ((Toolbar) toolbar).getItemClickListeners().stream()).distinct()
                    .collect(Collectors.toList());
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
            listeners.forEach(listener -> listener.beforeItemClick(before));
            if (!before.isCancel()) {
                ItemClickEvent click = new ItemClickEvent(this, itemKey);
                listeners.forEach(listener -> listener.itemClick(click));
                String operation = FormHost.buttonOperation(parameter.getFormId(), itemKey);
                if (operation != null) {
                    invokeOperation(operation);
                }
            }
        });
    }

    /** Selects rows of an entry grid (the first becomes the current row); its row-click listeners hear of it. */
    public void selectEntryRows(String entry, int... rows) {
        request(() -> {
            EntryGrid grid = getControl(entry);
            grid.select(rows);
            if (rows.length > 0) {
                model.setEntryCurrentRowIndex(entry, rows[0]);
                RowClickEvent event = new RowClickEvent(grid, rows[0]);
                grid.getRowClickListeners().forEach(listener -> listener.entryRowClick(event));
            }
        });
    }

    /** Clicks the hyperlink of a field in an entry row, or in a list row (which becomes the focused row). */
    public void hyperLinkClick(String field, int rowIndex) {
        request(() -> {
            if (isList()) {
                focusRowPkId = getListRows().get(rowIndex).getPkValue();
                HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl(LIST_KEY), field, rowIndex));
                listPlugins(p -> p.billListHyperLinkClick(args));
                String billFormId = ((ListShowParameter) parameter).getBillFormId();
                if (!args.isCancel() && billFormId != null) {
                    // unless a plug-in takes the click, the platform opens the row's bill to view it
                    BillShowParameter bill = new BillShowParameter();
                    bill.setFormId(billFormId);
                    bill.setPkId(focusRowPkId);
                    bill.setStatus(OperationStatus.VIEW);
                    showForm(bill);
                }
                return;
            }
            String entry = model.entryOf(field);
            if (entry == null) {
                throw new IllegalArgumentException("No entry holds field " + field);
            }
            model.setEntryCurrentRowIndex(entry, rowIndex);
            EntryGrid grid = getControl(entry);
            HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field, rowIndex);
            new ArrayList<>(grid.getHyperLinkClickListeners()).forEach(listener -> listener.hyperLinkClick(event));
        });
    }

    /** Answers the confirm the form showed last. */
    public void confirm(MessageBoxResult result) {
        if (pendingConfirm == null) {
            throw new IllegalStateException("The form shows no confirm");
        }
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        request(() -> {
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
            plugins.stream().filter(p -> p.getClass() == listener.getPlugin().getClass())
                    .forEach(p -> p.confirmCallBack(event));
        });
    }

    /** Whether the control is not hidden or disabled in the selected row of a grid (a card entry's row). */
    private boolean usable(String key) {
        return controls.values().stream()
                .filter(grid -> grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0)
                .noneMatch(grid -> {
                    int row = ((EntryGrid) grid).getSelectRows()[0];
                    return Boolean.FALSE.equals(grid.getState().get("visible[" + row + "]." + key))
                            || Boolean.FALSE.equals(grid.getState().get("enable[" + row + "]." + key));
                });
    }

    /** The user runs an operation (a toolbar button bound to it, or the link of an operation column in a row). */
    public OperationResult operate(String operateKey) {
        return request(() -> {
            if (linkShown(operateKey)) {
                return invokeOperation(operateKey);
            }
            seen.add("unusable: " + operateKey + " takes no click");
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        });
    }

    /**
     * Whether the current row of an entry whose operation column runs the operation shows its link: the grid's
     * listeners may hide or lock it as the row is sent to the client.
     */
    private boolean linkShown(String operateKey) {
        String[] spec = FormHost.operation(Collections.singletonList(parameter.getFormId()), operateKey).split("@");
        String column = spec.length > 1 ? FormHost.operationColumn(parameter.getFormId(), spec[1]) : null;
        int row = column == null ? -1 : model.getEntryCurrentRowIndex(spec[1]);
        if (row < 0) {
            return true;
        }
        OperationColumn source = new OperationColumn();
        source.setKey(column);
        OperationColItem item = new OperationColItem(operateKey);
        ((EntryGrid) getControl(spec[1])).packageData(new PackageDataEvent(source, model.getEntryRowEntity(spec[1], row),
                new ArrayList<>(Collections.singletonList(item))));
        return item.isShown();
    }

    /** The user enters a value in a field; a cell of an entry row becomes the selected and current row of its grid. */
    public void edit(String field, Object value, Integer rowIndex) {
        request(() -> {
            String entry = model.entryOf(field);
            int row = rowIndex == null ? -1 : rowIndex;
            if (entry != null) {
                row = rowIndex == null ? model.getEntryCurrentRowIndex(entry) : rowIndex;
                ((EntryGrid) getControl(entry)).select(row);
                model.setEntryCurrentRowIndex(entry, row);
            }
            Map<String, Object> fieldState = getControl(field).getState();
            if (status == OperationStatus.VIEW || Boolean.FALSE.equals(fieldState.get("enable"))
                    || Boolean.FALSE.equals(fieldState.get("enable[" + row + "]"))
                    || entry != null && (Boolean.FALSE.equals(getControl(entry).getState().get("enable"))
                            || Boolean.FALSE.equals(getControl(entry).getState().get("enable[" + row + "]." + field)))
                    || FormHost.panelsOf(parameter.getFormId(), entry == null ? field : entry).stream()
                            .anyMatch(panel -> Boolean.FALSE.equals(getControl(panel).getState().get("enable")))) {
                // the platform shows the form, the field, its grid or its panel read-only: the user cannot type there
                seen.add("read-only: " + field + " takes no input");
                return;
            }
            // a number keeps as many decimals as the field shows (the scale a plug-in gave it, the decimals of its
            // editor or of its grid's column)
            Object metadata = fieldState.get("metadata");
            Object scale = metadata instanceof Map ? ((Map<?, ?>) metadata).get("scale") : null;
            if (scale == null && metadata instanceof Map && ((Map<?, ?>) metadata).get("item") instanceof Map) {
                scale = ((Map<?, ?>) ((Map<?, ?>) metadata).get("item")).get("sc");
            }
            if (scale == null && entry != null) {
                scale = getControl(entry).getState().get("sc." + field);
            }
            Object entered = scale != null && value != null && value.toString().matches("-?\\d+(\\.\\d+)?")
                    ? new BigDecimal(value.toString()).setScale(((Number) scale).intValue(), java.math.RoundingMode.HALF_UP)
                    : value;
            // the value goes back to the field unless a plug-in refuses it
            BeforeFieldPostBackEvent postBack = new BeforeFieldPostBackEvent(getControl(field), field, entered, row);
            plugins.forEach(p -> p.beforeFieldPostBack(postBack));
            if (postBack.isCancel()) {
                return;
            }
            if (rowIndex == null) {
                model.setValue(field, entered);
            } else {
                model.setValue(field, entered, rowIndex);
            }
        });
    }

    /** A form with no plug-in of this app gives back what the user entered on it, and closes. */
    public void returnAndClose(Object data) {
        request(() -> {
            returnDataToParent(data);
            close();
        });
    }

    /** Clicks a node of a tree view: the tree's listeners hear of it. */
    public void treeNodeClick(String treeKey, String nodeId) {
        request(() -> ((TreeView) getControl(treeKey)).click(nodeId));
    }

    /**
     * Exports the list's rows as the HR export does: its plug-ins' hooks before the user is asked and before the rows
     * are written (a decimal goes as a DecimalPrecision, the other cells as the list shows them); the rows written are
     * what the user sees, and are returned.
     */
    public List<List<Object>> export() {
        return request(() -> {
            List<HRExportPlugin> exporters = plugins.stream().filter(HRExportPlugin.class::isInstance)
                    .map(HRExportPlugin.class::cast).collect(Collectors.toList());
            BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(pageId);
            exporters.forEach(p -> p.beforeShowConfirmMessage(confirm));
            // the columns that show a value in some row
            List<String> fields = listDisplay.stream().flatMap(row -> row.entrySet().stream())
                    .filter(cell -> cell.getValue() != null).map(Map.Entry::getKey).distinct().collect(Collectors.toList());
            List<KeyValue> fieldCaptions = fields.stream().map(field -> new KeyValue(field, captions.getOrDefault(field, field)))
                    .collect(Collectors.toList());
            List<List<Object>> rows = new ArrayList<>();
            for (int i = 0; i < listDisplay.size(); i++) {
                DynamicObject row = getListRows().get(i);
                Map<String, Object> shown = listDisplay.get(i);
                rows.add(fields.stream().map(field -> row.get(field) instanceof BigDecimal
                        ? new DecimalPrecision(row.getBigDecimal(field), row.getBigDecimal(field).scale())
                        : shown.get(field) == null ? "" : shown.get(field))
                        .collect(Collectors.toList()));
            }
            BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(fieldCaptions, rows, confirm.getExtParams());
            exporters.forEach(p -> p.beforeWriteData(write));
            seen.add("exported: " + fieldCaptions.stream().map(caption -> String.valueOf(caption.value))
                    .collect(Collectors.joining(" | ")));
            rows.forEach(row -> seen.add("  " + row.stream().map(HostView::brief).collect(Collectors.joining(" | "))));
            return rows;
        });
    }

    /** Selects a page of a tab: the tab's listeners hear of it. */
    public void selectTab(String tabKey, String page) {
        request(() -> ((Tab) getControl(tabKey)).selectTab(page));
    }

    /** Clicks an item of a list box: its listeners hear of it. */
    public void clickListboxItem(String listboxKey, String itemId) {
        request(() -> ((Listbox) getControl(listboxKey)).click(itemId));
    }

    /** Prints the form's row with a print template, as the platform's print button does. */
    public void print(String template) {
        request(() -> {
            PrintTask task = new PrintTask();
            task.setTplId(template);
            task.setPkIds(Collections.singletonList(model.getDataEntity().getPkValue()));
            PrintWork work = new PrintWork();
            work.getTaskList().add(task);
            work.setPageId(pageId);
            BosPrintServiceHelper.execPrint(work);
        });
    }

    /** Selects the list rows with these ids. */
    public void selectRows(Object... pkIds) {
        BillList list = getControl(LIST_KEY);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pkId : pkIds) {
            // the user can select only the rows the list shows
            DynamicObject row = list.getRows().stream().filter(r -> QFilter.compare(r.getPkValue(), pkId) == 0)
                    .findFirst().orElse(null);
            if (row != null) {
                selected.add(new ListSelectedRow(row.getPkValue()));
            } else {
                seen.add("unusable: the list shows no row " + pkId);
            }
        }
        list.setSelectedRows(selected);
    }

    /**
     * Opens the filter of a list column: the plug-ins may narrow its options, which are the column's values
     * in the listed rows (for "a.b", the distinct references under "a", shown by their "b").
     */
    public List<Object> filterColumn(String fieldName) {
        return request(() -> filterOptions(fieldName));
    }

    private List<Object> filterOptions(String fieldName) {
        SetFilterEvent event = new SetFilterEvent(this, fieldName);
        listPlugins(p -> p.filterColumnSetFilter(event));
        int dot = fieldName.lastIndexOf('.');
        String refPath = dot < 0 ? fieldName : fieldName.substring(0, dot);
        Set<Object> options = new LinkedHashSet<>();
        for (DynamicObject row : ((BillList) getControl(LIST_KEY)).getRows()) {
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

    /** The panels with these keys were removed: the forms shown in them are gone with them. */
    public void removePanels(List<String> keys) {
        children.stream().filter(child -> keys.contains(child.parameter.getOpenStyle().getTargetKey()))
                .forEach(child -> child.closed = true);
    }

    // ---- what the user sees ----

    public List<HostView> getChildren() {
        return children;
    }

    /** The last form this one showed that is still open. */
    public HostView lastOpenChild() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).closed) {
                return children.get(i);
            }
        }
        throw new IllegalStateException("The form " + parameter.getFormId() + " has no open child form");
    }

    /** The form this one showed that is still open, the N-th of them (from 0). */
    public HostView openChild(int index) {
        List<HostView> open = children.stream().filter(child -> !child.closed).collect(Collectors.toList());
        if (index >= open.size()) {
            throw new IllegalStateException("The form " + parameter.getFormId() + " has " + open.size() + " open child forms");
        }
        return open.get(index);
    }

    /** Everything shown to the user so far: notifications, confirms, forms shown, data returned, filters. */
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

    /** The list rows as the list shows them, after the plug-ins formatted their cells. */
    public List<Map<String, Object>> getListDisplay() {
        return listDisplay;
    }

    /** The form as the user sees it now: fields, rows, controls, and what was shown since the last call. */
    public String describe() {
        StringBuilder out = new StringBuilder("[" + parameter.getFormId() + "]" + (closed ? " (closed)" : "") + "\n");
        if (isList()) {
            // the list's header fields that its plug-ins set (not the defaults of its entity's rows)
            Map<String, Object> defaults = FormHost.typeDefaults(model.getEntity());
            model.getDataEntity().toMap().forEach((name, value) -> {
                if (value != null && !(value instanceof DynamicObjectCollection)
                        && !(defaults.containsKey(name) && value.equals(defaults.get(name)))) {
                    out.append("  ").append(name).append(" = ").append(brief(value)).append('\n');
                }
            });
            listDisplay.forEach(row -> out.append("  row ").append(brief(row)).append('\n'));
            BillList list = getControl(LIST_KEY);
            if (!list.getSelectedRows().isEmpty()) {
                out.append("  selected ").append(list.getSelectedRows()).append('\n');
            }
        } else {
            model.getDataEntity().toMap().forEach((name, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    describeEntry(name, (DynamicObjectCollection) value, "  ", out);
                } else if (value != null) {
                    out.append("  ").append(name).append(" = ").append(brief(value)).append('\n');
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

    /** The rows of an entry, each followed by the rows of its sub-entries. */
    private static void describeEntry(String name, DynamicObjectCollection rows, String indent, StringBuilder out) {
        for (DynamicObject row : rows) {
            out.append(indent).append(name).append(" row ").append(brief(row.toMap())).append('\n');
            row.toMap().forEach((subName, subValue) -> {
                if (subValue instanceof DynamicObjectCollection) {
                    describeEntry(subName, (DynamicObjectCollection) subValue, indent + "  ", out);
                }
            });
        }
    }

    /** A value as the user reads it: a reference by its name (or id), an entry by its row count, no long codes. */
    private static String brief(Object value) {
        if (value instanceof String && ((String) value).length() > 60 && ((String) value).matches("[A-Za-z0-9+/=]+")) {
            return ((String) value).substring(0, 12) + "...(" + ((String) value).length() + " chars)";
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().filter(e -> e.getValue() != null)
                    .map(e -> e.getKey() + "=" + brief(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        }
        if (value instanceof DynamicObjectCollection) {
            return "[" + ((DynamicObjectCollection) value).size() + " rows]";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return (ref.get("name") == null ? "" : ref.get("name")) + "#" + ref.getPkValue();
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return parameter.getFormId() + " " + plugins.stream().map(p -> p.getClass().getSimpleName())
                .collect(Collectors.toList()) + (parent == null ? "" : " child of " + parent.parameter.getFormId());
    }
}
