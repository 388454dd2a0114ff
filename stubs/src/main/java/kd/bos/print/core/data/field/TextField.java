// Stand-in for the Cosmic platform's print text field.
package kd.bos.print.core.data.field;

public class TextField extends Field {

    public TextField() {
    }

    public TextField(String value) {
        super(value);
    }
}
