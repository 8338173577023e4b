/*
 * Flags each bill entry row whose material lacks the service attribute that its line type
 * requires. validate walks every bill's billentry rows and reads the attribute through the line
 * type. It then asks hasAttribute, which scans the serviceattribute list of the material's master.
 * Each mismatch adds one error to the bill, so a bill can collect several.
 */
package kd.scmc.im.validator.general;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 业务属性(服务属性)校验: a row's line type (linetype) allows only materials of its service
 * attribute (linetype.serviceattribute); the row's material (its master, masterid) must list that
 * attribute among its service attributes (serviceattribute.fbasedataid). Rows without a line type,
 * a service attribute or a material are not checked.
 */
public class ServiceAttributeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                DynamicObject lineType = entry.getDynamicObject("linetype");
                DynamicObject attribute = lineType == null ? null : lineType.getDynamicObject("serviceattribute");
                DynamicObject material = entry.getDynamicObject("material");
                // Short-circuiting keeps hasAttribute away from a missing material or attribute.
                // Past this point lineType is non-null, since a null line type yields a null
                // attribute.
                if (attribute == null || material == null || hasAttribute(material, attribute)) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                // The message shows the master's number and falls back to the material's own
                // number when it has no master.
                String number = (master == null ? material : master).getString("number");
                // Row numbers in the message are 1-based, so i = 0 is reported as row 1.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "物料明细第%1$s行：物料[%2$s]的服务属性与行类型[%3$s]的服务属性不符。",
                        "ServiceAttributeValidator_0", "scmc-im-opplugin"), i + 1, number, lineType.getString("number")));
            }
        }
    }

    private static boolean hasAttribute(DynamicObject material, DynamicObject attribute) {
        DynamicObject master = material.getDynamicObject("masterid");
        for (DynamicObject row : (master == null ? material : master).getDynamicObjectCollection("serviceattribute")) {
            DynamicObject listed = row.getDynamicObject("fbasedataid");
            // Keys are compared by their string forms, so keys of different Java types with equal
            // text, such as 5L and "5", still match.
            if (listed != null && String.valueOf(listed.getPkValue()).equals(String.valueOf(attribute.getPkValue()))) {
                return true;
            }
        }
        return false;
    }
}
