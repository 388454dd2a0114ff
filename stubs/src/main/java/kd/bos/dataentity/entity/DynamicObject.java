// Stand-in for the Cosmic platform's data row: a map of property to value, with its id under "id".
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState(this);

    public DynamicObject() {
        this(null);
    }

    /** A new row has the default values of its type's properties (the host's metadata gives them). */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null && type.getName() != null) {
            values.putAll(host.FormHost.typeDefaults(type.getName()));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The value of a property; "a.b" reads through the reference under "a" (a reference held as its id answers "a.id"). */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return value(name);
        }
        Object head = value(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return head != null && "id".equals(rest) ? head : null;
    }

    /** A row of a multi base-data field that holds only the id of the row it refers to answers that row too. */
    private Object value(String name) {
        Object value = values.get(name);
        if (value == null && "fbasedataid".equals(name) && values.get("fbasedataid_id") != null && type != null) {
            return host.FormHost.referencedRow(type.getName(), values.get("fbasedataid_id"));
        }
        return value;
    }

    /** The value of the property at this position, in the order the properties were first set. */
    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public void set(String name, Object value) {
        if (type != null) {
            type.addProperty(name);
            if (value instanceof String && !((String) value).isEmpty()
                    && "long".equals(host.FormHost.property("store.type." + type.getName() + "." + name))) {
                // the platform converts a text value to its property's type
                value = Long.valueOf((String) value);
            }
        }
        values.put(name, value);
    }

    /** Whether the row has this property: one set on it, or the row a multi base-data row refers to by its id. */
    public boolean containsProperty(String name) {
        return values.containsKey(name) || value(name) != null;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = plain(get(name));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** A date; one held as text ("yyyy-MM-dd", as the seed gives it) is read as that day. */
    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return new java.text.SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("Not a date: " + value, e);
            }
        }
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The entry under this property, created empty on first read. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(name));
        values.put(name, entry);
        return entry;
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The host's view of the row: its properties in the order they were set. */
    public Map<String, Object> toMap() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
