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
     * The rows as maps (property name to value), in their order.
     */
    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection rows) {
        List<Map<String, Object>> maps = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                map.put(property.getName(), row.get(property.getName()));
            }
            maps.add(map);
        }
        return maps;
    }
}
