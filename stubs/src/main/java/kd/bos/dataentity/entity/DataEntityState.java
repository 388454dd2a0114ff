// Stand-in for the Cosmic platform's state of a data row: which of its properties the user changed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject row;
    private final Set<Integer> bizChanged = new HashSet<>();

    DataEntityState(DynamicObject row) {
        this.row = row;
    }

    /** The properties whose change counts as a change of the row's business data. */
    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> properties = row.getDynamicObjectType().getProperties();
        return properties.stream().filter(property -> bizChanged.contains(property.getOrdinal())).collect(Collectors.toList());
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }
}
