// Stand-in for the Cosmic platform's entry type: the properties its rows have, with those registered at run time.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

public class EntryType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final List<TextProp> registered = new ArrayList<>();

    public EntryType(String name) {
        super(name);
    }

    public void registerSimpleProperty(TextProp property) {
        registered.add(property);
        addProperty(property.getName());
    }

    EntryType copy() {
        EntryType copy = new EntryType(getName());
        registered.forEach(copy::registerSimpleProperty);
        return copy;
    }
}
