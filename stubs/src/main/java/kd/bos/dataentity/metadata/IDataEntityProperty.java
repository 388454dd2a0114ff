// Stand-in for the Cosmic platform's property of a data entity: its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
