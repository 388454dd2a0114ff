// Stand-in for the Cosmic platform's proxy of the client side of a form.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
