// Stand-in for the Cosmic platform's embedded page control: keeps its address.
package kd.bos.form.control;

public class IFrame extends Control {

    public void setSrc(String src) {
        getState().put("src", src);
    }
}
