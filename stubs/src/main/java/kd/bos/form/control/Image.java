// Stand-in for the Cosmic platform's image control: keeps the address of the picture set on it.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        getState().put("url", url);
    }
}
