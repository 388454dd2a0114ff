// Stand-in for the Cosmic platform's answers to a message box (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
