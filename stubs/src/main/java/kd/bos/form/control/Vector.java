// Stand-in for the Cosmic platform's vector icon control.
package kd.bos.form.control;

public class Vector extends Control {
}
