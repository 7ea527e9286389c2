/*
 * Stand-in for the platform's EntityMetadataCache: the metadata of an entity as the data file's
 * "metadata" section describes it (an entity without metadata has its name as display name and
 * no properties).
 */
package kd.bos.entity;

import kd.bos.host.DataStore;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static EntityType getDataEntityType(String entityName) {
        return new EntityType(entityName, DataStore.getMetadata(entityName));
    }
}
