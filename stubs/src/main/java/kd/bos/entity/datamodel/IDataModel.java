// Stand-in for the Cosmic platform's data model of a form: its header row, its entries and their current rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    /** Sets a field of a sub-entry row, under the given row of its parent entry. */
    void setValue(String name, Object value, int rowIndex, int parentRowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    int createNewEntryRow(String entryName);

    void createNewData(DynamicObject row);

    void updateEntryCache(DynamicObjectCollection rows);

    void deleteEntryData(String entryName);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    void deleteEntryRow(String entryName, int rowIndex);

    void setDataChanged(boolean dataChanged);
}
