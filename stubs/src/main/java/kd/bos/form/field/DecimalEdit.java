// Stand-in for the Cosmic platform's decimal field editor.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
