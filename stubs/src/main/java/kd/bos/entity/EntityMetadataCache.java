/*
 * Stand-in for the host platform's metadata cache: an entity's type as the data file defines it.
 */
package kd.bos.entity;

import kd.bos.standin.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return DataStore.type(entityNumber);
    }
}
