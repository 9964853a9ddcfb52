package kd.bos.host;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The host stand-in's form model: the page's data entity. setValue fires propertyChanged for a real
 * change, except between beginInit and endInit (and while the new data is created).
 */
public class HostModel implements IDataModel {
    private final HostView view;
    private final DynamicObject dataEntity;
    private int initDepth;

    HostModel(HostView view, String entityName) {
        this.view = view;
        this.dataEntity = new DynamicObject(entityName);
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        if (Objects.equals(old, value)) {
            return;
        }
        view.record("value", key + "=" + value);
        if (initDepth == 0) {
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(new PropertyChangedArgs(this, key, old, value, -1));
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
