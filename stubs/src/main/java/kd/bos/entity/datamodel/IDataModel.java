package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's form model: the members that plug-ins call. The host's implementation is
 * kd.bos.host.HostModel.
 */
public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    void beginInit();

    void endInit();
}
