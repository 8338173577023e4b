package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料: shelf-life rules of a material's inventory information.
 */
public class MaterialHelper {

    /**
     * Whether the other shelf-life date is worked out from the one entered: the material manages
     * shelf life with a positive shelf life (either way: from the produce date when fromProduceDate,
     * else from the expiry date).
     */
    public static boolean isCalShelflife(DynamicObject materialInvInfo, boolean fromProduceDate) {
        // A shelf life of 0 or less means no date is derived, even with shelf-life management on.
        return materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")
                && materialInvInfo.getInt("shelflife") > 0;
    }

    /**
     * The material (bd_material) of a business material such as a bd_materialinventoryinfo: its
     * masterid; a bd_material itself (no masterid) is returned as it is.
     */
    public static DynamicObject getMaterialByMatBiz(DynamicObject materialBiz) {
        if (materialBiz == null || !materialBiz.containsProperty("masterid")) {
            // Null, and objects without masterid such as a bd_material, come back unchanged.
            return materialBiz;
        }
        DynamicObject master = materialBiz.getDynamicObject("masterid");
        return master == null ? materialBiz : master;
    }

    /**
     * The business unit of a business material: its inventory unit (inventoryunit), else the
     * material's base unit.
     */
    public static DynamicObject getMaterialBizUnit(DynamicObject materialBiz) {
        // materialBiz must not be null here, unlike in getMaterialByMatBiz.
        DynamicObject unit = materialBiz.containsProperty("inventoryunit") ? materialBiz.getDynamicObject("inventoryunit") : null;
        if (unit == null) {
            DynamicObject master = getMaterialByMatBiz(materialBiz);
            // Falls back to the master's base unit when the inventory unit is missing or empty.
            unit = master == null ? null : master.getDynamicObject("baseunit");
        }
        return unit;
    }
}
