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
import java.util.Properties;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public final class FormHost {

    private static final String USAGE = "usage: FormHost [--data SEED.json] [--user ID] FORM [param=value ...] [action ...]\n"
            + "actions: click:KEY  select:ID[,ID...]  filter:FIELD  child  parent";

    private static final Properties FORMS = new Properties();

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
        if (pkId != null) {
            BaseShowParameter base = new BaseShowParameter();
            base.setPkId(typed(pkId));
            parameter = base;
        } else if (billFormId != null || plugins(formId).stream().anyMatch(AbstractListPlugin.class::isInstance)) {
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
        custom.forEach(parameter::setCustomParam);
        return open(parameter, null);
    }

    /** Opens a form by its show parameter, with the plug-ins registered on it in forms.properties. */
    static HostView open(FormShowParameter parameter, HostView parent) {
        String formId = parameter.getFormId();
        String entity = FORMS.getProperty(formId + ".entity", formId);
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            entity = ((ListShowParameter) parameter).getBillFormId();
        }
        HostView view = new HostView(parameter, parent, plugins(formId), entity);
        view.open();
        return view;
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
        return (Control) instance(FORMS.getProperty(formId + ".control." + key,
                FORMS.getProperty("control." + key, Control.class.getName())));
    }

    private static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static Object typed(Object value) {
        String text = value.toString();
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
        HostView view = open(formId, params);
        System.out.print(view.describe());
        for (String action : rest) {
            System.out.println("> " + action);
            view = act(view, action);
            System.out.print(view.describe());
        }
    }

    private static boolean isAction(String token) {
        return token.matches("(click|select|filter):.*") || "child".equals(token) || "parent".equals(token);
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
                view.selectRows(Arrays.stream(arg.split(",")).map(FormHost::typed).toArray());
                return view;
            case "filter":
                view.filterColumn(arg);
                return view;
            case "child":
                if (view.getChildren().isEmpty()) {
                    fail("The form " + view.getFormShowParameter().getFormId() + " has shown no form");
                }
                return view.getChildren().get(view.getChildren().size() - 1);
            case "parent":
                if (view.getParent() == null) {
                    fail("The form " + view.getFormShowParameter().getFormId() + " has no parent");
                }
                return view.getParent();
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
