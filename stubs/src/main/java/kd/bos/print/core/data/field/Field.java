// Stand-in for the Cosmic platform's print field: a value.
package kd.bos.print.core.data.field;

public class Field {

    private Object value;

    public Field() {
    }

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
