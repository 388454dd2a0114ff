// Stand-in for the Cosmic platform's property of a data entity: its name and its place among its type's properties.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** Its place among the properties of its row type; -1 for one known by its name only. */
    default int getOrdinal() {
        return -1;
    }
}
