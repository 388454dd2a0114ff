// Stand-in for the Cosmic platform's kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
