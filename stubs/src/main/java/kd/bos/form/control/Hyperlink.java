// Stand-in for the Cosmic platform's hyperlink control: keeps the address set on it.
package kd.bos.form.control;

public class Hyperlink extends Control {

    public void setUrl(String url) {
        getState().put("url", url);
    }
}
