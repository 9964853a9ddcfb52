package kd.bos.entity;

import java.util.Collections;

/**
 * Stand-in for the platform's metadata cache: an entity type by its number.
 */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName, Collections.emptyList());
    }
}
