// Stand-in for the Cosmic platform's kinds of confirm box (their look).
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
