// Stand-in for the Cosmic platform's row type: the entity or entry name a row belongs to.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Set<String> properties = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The properties of the type: in the host, those its rows have been given. */
    public List<IDataEntityProperty> getProperties() {
        List<String> names = new java.util.ArrayList<>(properties);
        return names.stream().map(name -> new IDataEntityProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getOrdinal() {
                return names.indexOf(name);
            }
        }).collect(Collectors.toList());
    }

    /** The host notes each property a row of the type is given. */
    public void addProperty(String property) {
        properties.add(property);
    }
}
