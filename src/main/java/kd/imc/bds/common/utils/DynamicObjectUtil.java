package kd.imc.bds.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /**
     * The rows as maps (property name to value), in their order.
     */
    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection rows) {
        List<Map<String, Object>> maps = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            maps.add(dynamicObjectToMap(row));
        }
        return maps;
    }
}
