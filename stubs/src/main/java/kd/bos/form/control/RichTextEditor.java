// Stand-in for the Cosmic platform's rich text editor: keeps the text set on it.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    public void setText(String text) {
        getState().put("text", text);
    }

    public String getText() {
        return (String) getState().get("text");
    }
}
