// Stand-in for the Cosmic platform's client proxy of a form: a control method invoked on the client is kept on that control.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class ClientViewProxy implements IClientViewProxy {

    private final IFormView view;

    public ClientViewProxy(IFormView view) {
        this.view = view;
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.getControl(key).getState().merge(methodName, Arrays.toString(args), (a, b) -> a + " " + b);
    }
}
