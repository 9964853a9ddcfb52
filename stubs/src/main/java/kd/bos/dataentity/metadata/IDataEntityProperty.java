package kd.bos.dataentity.metadata;

/**
 * Stand-in for the platform's entity property: its name.
 */
public interface IDataEntityProperty {
    String getName();
}
