// Stand-in for the Cosmic platform's data model base: entry rows created in a batch from a TableValueSetter.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void batchCreateNewEntryRow(String entryName, TableValueSetter values);
}
