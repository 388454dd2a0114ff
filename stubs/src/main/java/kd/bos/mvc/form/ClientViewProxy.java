// Stand-in for the Cosmic platform's client proxy of a form: a control method invoked on the client is kept on that control.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

import host.HostView;

public class ClientViewProxy implements IClientViewProxy {

    private final IFormView view;

    public ClientViewProxy(IFormView view) {
        this.view = view;
    }

    /** A client action is kept on what the form showed; the client's "showSlideBill" opens the named form. */
    @Override
    @SuppressWarnings("unchecked")
    public void addAction(String actionName, Object param) {
        ((HostView) view).getSeen().add("client action: " + actionName + " " + param);
        if ("showSlideBill".equals(actionName)) {
            FormShowParameter slide = new FormShowParameter();
            slide.setFormId((String) ((Map<String, Object>) param).get("formId"));
            view.showForm(slide);
        }
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        if ("setColEditorProp".equals(methodName)) {
            // the grid's column edits with the property given (its decimals: "sc")
            view.getControl(key).getState().put(args[1] + "." + args[0], args[2]);
        } else {
            view.getControl(key).getState().merge(methodName, Arrays.toString(args), (a, b) -> a + " " + b);
        }
    }
}
