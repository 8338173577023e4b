/*
 * Stand-in for the host platform's validation context: the entity type of the bills validated.
 */
package kd.bos.entity.validate;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final String entityKey;

    public ValidateContext(String entityKey) {
        this.entityKey = entityKey;
    }

    public MainEntityType getBillEntityType() {
        return EntityMetadataCache.getDataEntityType(entityKey);
    }
}
