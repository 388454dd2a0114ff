// Stand-in for the Cosmic platform's QR code control: keeps the address it encodes (no image is drawn).
package kd.bos.form.control;

public class QRCode extends Control {

    public void setUrl(String url) {
        getState().put("url", url);
    }
}
