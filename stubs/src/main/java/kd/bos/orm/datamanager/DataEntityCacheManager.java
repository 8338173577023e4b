/*
 * Stand-in for the host platform's cache of loaded data entities by type. The stand-in's store
 * keeps no cache beside it, so evicting a type leaves nothing stale: every load reads the store.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    /** Evicts the cached objects of the type: none are cached here, loads read the store. */
    public void removeByDt() {
        java.util.Objects.requireNonNull(type, "type");
    }
}
