package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 数据对象工具
 */
public class DynamicObjectUtil {
    /**
     * The object's properties as a map (property name to value); null for null.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject object) {
        if (object == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            map.put(property.getName(), object.get(property.getName()));
        }
        return map;
    }
}
