// Stand-in for the Cosmic platform's operation column of a grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
