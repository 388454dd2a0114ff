// Stand-in for the Cosmic platform's listener of a grid's package-data events.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
