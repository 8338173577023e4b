package kd.scmc.im.business.helper;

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
}
