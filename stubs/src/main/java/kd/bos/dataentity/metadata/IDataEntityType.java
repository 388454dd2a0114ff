// Stand-in for the Cosmic platform's data entity type: its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
