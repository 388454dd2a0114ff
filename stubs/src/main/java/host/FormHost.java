// The host stand-in's start: loads seed data, opens a form by number the way the platform does, applies the user's actions and prints what the user sees.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class FormHost {

    private static final String USAGE = "usage: FormHost [--data SEED.json] [--user ID] FORM [param=value ...] [action ...]\n"
            + "actions: click:KEY  item:KEY  op:KEY  set:FIELD[#ROW]=VALUE  row:ENTRY=ROW[,ROW...]  confirm:Yes|No|Cancel\n"
            + "         tab:TAB=PAGE  listbox:KEY=ITEM  print:TEMPLATE  show:FORM[?K=V&K=V]  link:FIELD#ROW  return:VALUE|return:K=V&K=V  select:ID[,ID...]  filter:FIELD  node:TREE=NODE  export  child[:N]  parent";

    private static final Properties FORMS = new Properties();
    private static final Map<String, Map<String, Object>> TYPE_DEFAULTS = new java.util.concurrent.ConcurrentHashMap<>();

    static {
        try (InputStream in = FormHost.class.getResourceAsStream("/forms.properties")) {
            if (in != null) {
                FORMS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private FormHost() {
    }

    /**
     * Opens a form as the platform would from a menu or a link: "pkId" opens a stored row, "billFormId" (or a form
     * whose plug-ins are list plug-ins) opens a list, "status" sets the form status; the other params are custom params.
     */
    public static HostView open(String formId, Map<String, ?> params) {
        Map<String, Object> custom = new LinkedHashMap<>(params);
        Object pkId = custom.remove("pkId");
        Object billFormId = custom.remove("billFormId");
        Object status = custom.remove("status");
        FormShowParameter parameter;
        if (pkId != null || plugins(formId).stream().anyMatch(HRDataBaseEdit.class::isInstance)) {
            BillShowParameter bill = new BillShowParameter();
            if (pkId != null) {
                bill.setPkId(typed(pkId));
                bill.setStatus(OperationStatus.EDIT);
            }
            parameter = bill;
        } else if (billFormId != null || isListForm(formId)) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(billFormId == null ? null : billFormId.toString());
            parameter = list;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        if (status != null) {
            parameter.setStatus(OperationStatus.valueOf(status.toString()));
        }
        custom.forEach((key, value) -> parameter.setCustomParam(key, param(formId, key, value)));
        return open(parameter, null);
    }

    /**
     * Opens a form by its show parameter, with the plug-ins registered on it in forms.properties: a list also gets
     * the list plug-ins registered on the entity it lists, a form only the plug-ins that are not list plug-ins (all of
     * them when it has no others).
     */
    static HostView open(FormShowParameter parameter, HostView parent) {
        String formId = parameter.getFormId();
        String entity = FORMS.getProperty(formId + ".entity", formId);
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            entity = FORMS.getProperty(((ListShowParameter) parameter).getBillFormId() + ".entity",
                    ((ListShowParameter) parameter).getBillFormId());
        }
        HostView view = new HostView(parameter, parent, entity);
        view.open();
        HostView.answerClient();
        return view;
    }

    /** A form whose plug-ins are all list plug-ins is a list of its own entity. */
    private static boolean isListForm(String formId) {
        List<AbstractFormPlugin> plugins = plugins(formId);
        return !plugins.isEmpty() && plugins.stream().allMatch(AbstractListPlugin.class::isInstance);
    }

    /** New instances of the plug-ins of a form, as the platform creates them for a request. */
    static List<AbstractFormPlugin> plugins(FormShowParameter parameter) {
        boolean list = parameter instanceof ListShowParameter;
        List<AbstractFormPlugin> plugins = plugins(parameter.getFormId());
        String billFormId = list ? ((ListShowParameter) parameter).getBillFormId() : null;
        if (billFormId != null && !billFormId.equals(parameter.getFormId())) {
            plugins.addAll(plugins(billFormId));
        }
        // a form shown as a form whose only plug-ins are list plug-ins (a page of rows of its own) runs them as a form;
        // a row's bill, shown from its list, runs none of them
        boolean onlyListPlugins = !list && !(parameter instanceof BillShowParameter)
                && plugins.stream().allMatch(AbstractListPlugin.class::isInstance);
        plugins.removeIf(plugin -> plugin instanceof AbstractListPlugin != list && !onlyListPlugins);
        return plugins;
    }

    private static List<AbstractFormPlugin> plugins(String formId) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        String names = FORMS.getProperty(formId, "").trim();
        for (String name : names.isEmpty() ? new String[0] : names.split(",")) {
            plugins.add((AbstractFormPlugin) instance(name.trim()));
        }
        return plugins;
    }

    /** A control of the type the form's metadata gives its key ("FORM.control.KEY", then "control.KEY"). */
    static Control newControl(String formId, String key) {
        Control control = (Control) instance(FORMS.getProperty(formId + ".control." + key,
                FORMS.getProperty("control." + key, Control.class.getName())));
        String firstPage = FORMS.getProperty(formId + ".tab." + key);
        if (control instanceof kd.bos.form.container.Tab && firstPage != null) {
            ((kd.bos.form.container.Tab) control).setFirstPage(firstPage);
        }
        return control;
    }

    /**
     * The operation behind a key: "FORM.op.KEY=TYPE[@ENTRY]" (an entry operation names its entry) of the first of the
     * forms that says (a list: the list form, the bill form it lists, their entity), else the key itself.
     */
    static String operation(List<String> formIds, String operateKey) {
        return formIds.stream().map(formId -> FORMS.getProperty(formId + ".op." + operateKey)).filter(type -> type != null)
                .findFirst().orElse(operateKey);
    }

    /** The operation column of an entry, whose row links run its operations: "FORM.opcolumn.ENTRY=COLUMN". */
    static String operationColumn(String formId, String entry) {
        return FORMS.getProperty(formId + ".opcolumn." + entry);
    }

    /** The panels of a form that hold a field or an entry: "FORM.panel.PANEL=KEY,KEY". */
    static List<String> panelsOf(String formId, String key) {
        String prefix = formId + ".panel.";
        return FORMS.stringPropertyNames().stream().filter(name -> name.startsWith(prefix) && list(name).contains(key))
                .map(name -> name.substring(prefix.length())).collect(Collectors.toList());
    }

    /** The operation a button runs after its click: "FORM.button.KEY=OPERATION". */
    static String buttonOperation(String formId, String key) {
        return FORMS.getProperty(formId + ".button." + key);
    }

    /**
     * The values a new form's fields start with, "FORM.default.FIELD=VALUE", and a new entry row's,
     * "FORM.default.ENTRY.FIELD=VALUE" (a whole number is a long).
     */
    static Map<String, Object> defaults(String formId) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        String prefix = formId + ".default.";
        FORMS.stringPropertyNames().stream().filter(name -> name.startsWith(prefix)).sorted()
                .forEach(name -> {
                    String field = name.substring(prefix.length());
                    // a default takes its field's type, as a value entered in the field does
                    defaults.put(field, reference(formId, field.substring(field.lastIndexOf('.') + 1), typed(FORMS.getProperty(name))));
                });
        return defaults;
    }

    /** Columns a list shows besides its rows' own fields: "FORM.columns=a,b". */
    static List<String> columns(String formId) {
        return list(formId + ".columns");
    }

    /** A comma-separated list of the metadata. */
    static List<String> list(String key) {
        String values = FORMS.getProperty(key, "").trim();
        return values.isEmpty() ? new ArrayList<>() : Arrays.asList(values.split(","));
    }

    /** The entry a field belongs to, where its rows need not show it yet: "FORM.entry.FIELD=ENTRY". */
    static String entryOfField(String formId, String field) {
        return FORMS.getProperty(formId + ".entry." + field);
    }

    /** The value each property of a new row of an entity or entry type starts with: "TYPE.default.FIELD=VALUE". */
    public static Map<String, Object> typeDefaults(String type) {
        return TYPE_DEFAULTS.computeIfAbsent(type, name -> {
            Map<String, Object> defaults = defaults(name);
            defaults.keySet().removeIf(field -> field.contains("."));
            return defaults;
        });
    }

    /**
     * The row that a row of a multi base-data field (the type of its rows is the field) refers to by its id alone
     * ("fbasedataid_id"), as the platform loads it: by "ref.FIELD"; none where the field refers to no entity.
     */
    public static DynamicObject referencedRow(String field, Object id) {
        String entity = FORMS.getProperty("ref." + field);
        return entity == null ? null : DataStore.query(entity, new QFilter("id", "=", id)).stream().findFirst().orElse(null);
    }

    /** The entity a base-data field refers to: "FORM.ref.FIELD", then "ref.FIELD". */
    static String referencedEntity(String formId, String field) {
        return FORMS.getProperty(formId + ".ref." + field, FORMS.getProperty("ref." + field));
    }

    /**
     * A value set on a field takes the field's type, "FORM.type.FIELD=text|long|boolean|decimal|multi|mulcombo" (a
     * multi-select combo holds its values between commas, ",1,2,", as the platform stores them); set on a base-data
     * field by its id, it becomes the row it refers to (none for a missing id).
     */
    static Object reference(String formId, String field, Object value) {
        String type = FORMS.getProperty(formId + ".type." + field);
        if (type == null && value != null && "int".equals(FORMS.getProperty("store.type." + field))
                && value.toString().matches("-?\\d+")) {
            // a property the platform keeps as an integer
            return Integer.valueOf(value.toString());
        }
        if ("multi".equals(type) && value instanceof String) {
            // a multi base-data field entered as its ids, by commas
            value = Arrays.stream(((String) value).split(",")).filter(id -> !id.isEmpty()).map(FormHost::typed).toArray();
        } else if (type != null && !"multi".equals(type) && (value != null || "text".equals(type))) {
            switch (type) {
                case "text":
                    return value == null ? "" : value.toString();
                case "long":
                    return value.toString().isEmpty() ? null : Long.valueOf(value.toString());
                case "boolean":
                    return value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
                case "decimal":
                    return value.toString().isEmpty() ? null : new java.math.BigDecimal(value.toString());
                case "mulcombo":
                    String chosen = value.toString();
                    return chosen.isEmpty() || chosen.startsWith(",") ? chosen : "," + chosen + ",";
                default:
                    throw new IllegalStateException("Unknown field type " + type);
            }
        }
        String entity = referencedEntity(formId, field);
        if (entity == null || value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        if (value.getClass().isArray() || value instanceof List) {
            // a multi base-data field: a row of "fbasedataid" (and its id) for each row referred to
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(field));
            for (Object id : value instanceof List ? ((List<?>) value).toArray() : (Object[]) value) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("fbasedataid", reference(formId, field, id));
                row.set("fbasedataid_id", id);
                rows.add(row);
            }
            return rows;
        }
        return DataStore.query(entity, new QFilter("id", "=", value)).stream().findFirst().orElse(null);
    }

    /** A custom param given as text takes the type the form reads it as: "FORM.paramtype.KEY=long|int|longs" (a list). */
    private static Object param(String formId, String key, Object value) {
        String type = FORMS.getProperty(formId + ".paramtype." + key);
        if (type == null || !(value instanceof String)) {
            return value;
        }
        if ("longs".equals(type)) {
            List<Long> values = new ArrayList<>();
            for (String part : ((String) value).split(",")) {
                values.add(Long.valueOf(part));
            }
            return values;
        }
        return "long".equals(type) ? (Object) Long.valueOf((String) value) : (Object) Integer.valueOf((String) value);
    }

    public static String property(String key) {
        return FORMS.getProperty(key);
    }

    static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static Object typed(Object value) {
        String text = value.toString();
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text.matches("-?\\d{1,18}") ? (Object) Long.parseLong(text) : value;
    }

    public static void main(String[] args) throws IOException {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        while (!rest.isEmpty() && rest.get(0).startsWith("--")) {
            String option = rest.remove(0);
            if (rest.isEmpty()) {
                fail(USAGE);
            }
            if ("--data".equals(option)) {
                DataStore.load(Paths.get(rest.remove(0)));
            } else if ("--user".equals(option)) {
                RequestContext.get().setCurrUserId(Long.parseLong(rest.remove(0)));
            } else {
                fail(USAGE);
            }
        }
        if (rest.isEmpty()) {
            fail(USAGE);
        }
        String formId = rest.remove(0);
        Map<String, Object> params = new LinkedHashMap<>();
        while (!rest.isEmpty() && !isAction(rest.get(0)) && rest.get(0).contains("=")) {
            String param = rest.remove(0);
            params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        int messages = DataStore.rows("bos_message").size();
        HostView view = open(formId, params);
        System.out.print(view.describe());
        printShown(view, 0, view);
        messages = printMessages(messages);
        for (String action : rest) {
            System.out.println("> " + action);
            HostView acting = view;
            int shown = acting.getChildren().size();
            view = act(view, action);
            System.out.print(view.describe());
            printShown(acting, shown, view);
            messages = printMessages(messages);
            if (view.isClosed() && view.getParentView() != null) {
                // a form that closed hands the next action to the form that showed it
                view = view.getParentView();
                System.out.print(view.describe());
            }
        }
    }

    /**
     * The forms a form showed since its "shown"-th child, as the user sees them: those still open and not replaced by a
     * later one in the same container, but the one the action went on to ("printed" above).
     */
    private static void printShown(HostView form, int shown, HostView printed) {
        List<HostView> shownNow = new ArrayList<>(form.getChildren().subList(shown, form.getChildren().size()));
        for (int i = 0; i < shownNow.size(); i++) {
            String container = shownNow.get(i).getFormShowParameter().getOpenStyle().getTargetKey();
            boolean replaced = container != null && shownNow.subList(i + 1, shownNow.size()).stream()
                    .anyMatch(later -> container.equals(later.getFormShowParameter().getOpenStyle().getTargetKey()));
            if (shownNow.get(i) != printed && !shownNow.get(i).isClosed() && !replaced) {
                System.out.print(shownNow.get(i).describe());
            }
        }
    }

    /** The messages sent since the first "printed" ones (the host records them as rows of bos_message); returns their count. */
    private static int printMessages(int printed) {
        List<DynamicObject> messages = DataStore.rows("bos_message");
        messages.subList(printed, messages.size()).forEach(message -> System.out.println("  message sent to "
                + Objects.toString(message.get("userids"), (String) message.get("receivers")) + ": " + message.get("title")
                + " - " + message.get("content")));
        return messages.size();
    }

    private static boolean isAction(String token) {
        return token.matches("(click|item|op|set|row|confirm|link|return|show|tab|listbox|print|select|filter|node|child):.*") || "child".equals(token)
                || "parent".equals(token) || "export".equals(token);
    }

    /** Applies one user action to a form; returns the form the next action goes to. */
    private static HostView act(HostView view, String action) {
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.substring(verb.length()).replaceFirst("^:", "");
        switch (verb) {
            case "click":
                view.click(arg);
                return view;
            case "select":
                view.selectRows(Arrays.stream(arg.split(",")).filter(id -> !id.isEmpty()).map(FormHost::typed).toArray());
                return view;
            case "filter":
                view.filterColumn(arg);
                return view;
            case "item":
                view.itemClick(arg);
                return view;
            case "node":
                view.treeNodeClick(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                return view;
            case "export":
                view.export();
                return view;
            case "op":
                view.operate(arg);
                return view;
            case "set":
                String field = arg.substring(0, arg.indexOf('='));
                Object value = arg.substring(arg.indexOf('=') + 1);
                if (field.contains("#")) {
                    view.edit(field.substring(0, field.indexOf('#')), value,
                            Integer.parseInt(field.substring(field.indexOf('#') + 1)));
                } else {
                    view.edit(field, value, null);
                }
                return view;
            case "row":
                view.selectEntryRows(arg.substring(0, arg.indexOf('=')),
                        Arrays.stream(arg.substring(arg.indexOf('=') + 1).split(",")).mapToInt(Integer::parseInt).toArray());
                return view;
            case "confirm":
                view.confirm(MessageBoxResult.valueOf(arg));
                return view;
            case "link":
                view.hyperLinkClick(arg.substring(0, arg.indexOf('#')), Integer.parseInt(arg.substring(arg.indexOf('#') + 1)));
                return view;
            case "tab":
                view.selectTab(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                return view;
            case "listbox":
                view.clickListboxItem(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                return view;
            case "print":
                view.print(arg);
                return view;
            case "show":
                // a form shows another, as its own plug-in would (for a form whose plug-in is not in the build)
                String shownId = arg.contains("?") ? arg.substring(0, arg.indexOf('?')) : arg;
                FormShowParameter shown = isListForm(shownId) ? new ListShowParameter() : new FormShowParameter();
                shown.setFormId(shownId);
                shown.setStatus(view.getFormShowParameter().getStatus());
                if (arg.contains("?")) {
                    for (String pair : arg.substring(arg.indexOf('?') + 1).split("&")) {
                        String key = pair.substring(0, pair.indexOf('='));
                        shown.setCustomParam(key, param(shown.getFormId(), key, pair.substring(pair.indexOf('=') + 1)));
                    }
                }
                view.showForm(shown);
                return view.lastOpenChild();
            case "return":
                // a form with no plug-in of this app gives back what the user entered on it: values, or an entry's rows
                Object data = arg;
                if (view.getModel().getDataEntity().get(arg) instanceof DynamicObjectCollection) {
                    data = view.getModel().getEntryEntity(arg);
                } else if (arg.contains("=")) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String pair : arg.split("&")) {
                        values.put(pair.substring(0, pair.indexOf('=')), typed(pair.substring(pair.indexOf('=') + 1)));
                    }
                    data = values;
                }
                view.returnAndClose(data);
                return view;
            case "child":
                return arg.isEmpty() ? view.lastOpenChild() : view.openChild(Integer.parseInt(arg));
            case "parent":
                if (view.getParentView() == null) {
                    fail("The form " + view.getFormShowParameter().getFormId() + " has no parent");
                }
                return view.getParentView();
            default:
                fail("Unknown action " + action + "\n" + USAGE);
                return view;
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(2);
    }
}
