// Stand-in for the Cosmic platform's label: keeps the text set on it.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        getState().put("text", text);
    }
}
