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
        return materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")
                && materialInvInfo.getInt("shelflife") > 0;
    }
}
