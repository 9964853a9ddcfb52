package kd.bos.entity.datamodel.events;

/**
 * Stand-in for the platform's listener of cells packaged for display.
 */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
