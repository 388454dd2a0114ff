// Stand-in for the Cosmic platform's field-changed event: the property and its changes (a base-data property reads as its name, another as "name:").
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String name, boolean reference, ChangeData... changeSet) {
        this.property = new IDataEntityProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                return reference ? name : name + ":";
            }
        };
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
