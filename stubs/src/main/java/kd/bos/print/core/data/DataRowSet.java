// Stand-in for the Cosmic platform's print data row: fields by name.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Field getField(String name) {
        return fields.get(name);
    }

    /** The rows of an entry, created empty on first read. */
    public CollectionField getCollectionField(String name) {
        return (CollectionField) fields.computeIfAbsent(name, k -> new CollectionField());
    }

    public void put(String name, Field field) {
        fields.put(name, field);
    }

    /** The host's view of the row's fields, in order. */
    public Map<String, Field> getFields() {
        return fields;
    }
}
