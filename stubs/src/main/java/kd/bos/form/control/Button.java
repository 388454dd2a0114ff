// Stand-in for the Cosmic platform's button.
package kd.bos.form.control;

public class Button extends Control {
}
