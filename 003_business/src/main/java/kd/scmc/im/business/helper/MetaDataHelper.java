package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具
 */
public class MetaDataHelper {

    /**
     * Whether the payables application (ap) is deployed.
     */
    public static boolean isBizAppExistAp() {
        return MetadataServiceHelper.isAppDeployed("ap");
    }

    /**
     * Whether the entity has the field, on its header or in one of its entries.
     */
    public static boolean isExistField(MainEntityType entityType, String field) {
        return entityType.findProperty(field) != null;
    }

    /**
     * Whether a data entity's type (such as a bill's) has the field, on its header or in one of
     * its entries.
     */
    public static boolean isExistField(DynamicObjectType entityType, String field) {
        return entityType.findProperty(field) != null;
    }

    /** Whether the screen's bill has the field, on its header or in one of its entries. */
    public static boolean isExistField(kd.bos.entity.datamodel.IDataModel model, String field) {
        // Checks the bill type of the model through the DynamicObjectType overload.
        return isExistField(model.getDataEntityType(), field);
    }

    /** Whether the entry of the screen's bill has the field. */
    public static boolean isExistField(kd.bos.entity.datamodel.IDataModel model, String entryKey, String field) {
        // The entry is looked up first. A key that is not an entry, or has no entry type, gives
        // false instead of throwing.
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entry = model.getDataEntityType().findProperty(entryKey);
        // Only the entry's own fields count here, not the header's or another entry's.
        return entry != null && entry.getEntryType() != null && entry.getEntryType().getProperty(field) != null;
    }
}
