package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

/**
 * Stand-in for the platform's metadata cache: an entity type by its number, with the properties its
 * stored rows hold.
 */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.rows(entityName)) {
            names.addAll(row.getValues().keySet());
        }
        return new MainEntityType(entityName, names);
    }
}
