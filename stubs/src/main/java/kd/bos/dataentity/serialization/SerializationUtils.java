package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's serialization helpers: an object as JSON text; a data entity as the flat
 * object of its properties.
 */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value instanceof DynamicObject ? ((DynamicObject) value).getValues() : value);
    }
}
