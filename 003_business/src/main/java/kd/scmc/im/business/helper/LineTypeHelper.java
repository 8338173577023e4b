package kd.scmc.im.business.helper;

import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;

/**
 * 行类型: the default line type of a business type.
 */
public class LineTypeHelper {

    /** The default line type id of the business type, or null when it lists none. */
    public static Long getDefaultLineType(Long bizTypeId) {
        LineTypeParam param = BillTypeMaterialHelper.getOneLineTypeByBillType(bizTypeId);
        // Null when the business type has no line-type parameter.
        return param == null ? null : param.getDeafaultLineType();
    }
}
