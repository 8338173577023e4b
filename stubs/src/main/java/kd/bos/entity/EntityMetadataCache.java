/*
 * Stand-in for the host platform's metadata cache: an entity's type as the data file defines it.
 */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return DataStore.type(entityNumber);
    }

    /** The table of an entity's bills, as the bill links name it. */
    public static TableDefine loadTableDefine(String entityNumber, String tableName) {
        return TableDefine.of(entityNumber);
    }

    /** The table of bill links with this id. */
    public static TableDefine loadTableDefine(Long tableId) {
        return TableDefine.of(tableId);
    }
}
