// Stand-in for the Cosmic platform's ways of showing a form.
package kd.bos.form;

public enum ShowType {
    InContainer, Modal, MainNewTabPage
}
