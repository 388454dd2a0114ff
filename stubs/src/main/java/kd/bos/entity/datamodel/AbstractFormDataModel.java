// Stand-in for the Cosmic platform's data model base: entry rows created in a batch from a TableValueSetter.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract int[] batchCreateNewEntryRow(String entryName, TableValueSetter values);

    /** The rows of an entry (the platform's older name of getEntryEntity). */
    public DynamicObjectCollection getEntityEntity(String entryName) {
        return getEntryEntity(entryName);
    }

    /** From here to endInit, values set on the model fire no change events. */
    public abstract void beginInit();

    public abstract void endInit();
}
