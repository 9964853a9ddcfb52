/*
 * Lists an entity's property names from the platform's cached metadata, joined by commas, in the
 * form a query's field list takes.
 */
package kd.imc.bds.common.utils;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 元数据工具
 */
public class MetadataUtil {
    /**
     * The entity's fields, comma-separated, for loading whole objects.
     */
    public static String getFields(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }
}
