/*
 * Stand-in for the host platform's design-metadata store. A form's metadata is the data file's
 * bos_formmeta row with its number: its toolbar items are its "items" rows (key, operationkey,
 * hidden, and "dropdownitems" rows of key and operationkey). The stand-in's metadata id is the
 * form's number.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class MetadataDao {

    /** The id of the metadata of the form or entity with this number: the number itself. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The runtime metadata with this id: a FormMetadata over the bos_formmeta row, or an EntityMetadata. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return new EntityMetadata(id);
        }
        DynamicObject row = DataStore.select("bos_formmeta", new QFilter("number", "=", id).toArray())
                .stream().findFirst().orElse(null);
        return new FormMetadata(id, row);
    }
}
