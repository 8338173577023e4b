package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 客户: a customer's default contact and address (its entries entry_linkman and entry_address,
 * each row marked isdefault).
 */
public class CustomerHelper {

    /** The contact person of the customer's default contact row, or null. */
    public static Object getLinkman(DynamicObject customer) {
        DynamicObject linkman = PartnerRows.defaultRow(customer, "entry_linkman");
        // Null when the customer has no default contact row.
        return linkman == null ? null : linkman.getString("contactperson");
    }

    /** The address text of the customer's default address row that is not invalid, or null. */
    public static ILocaleString getValidDefaultMultilingualAddress(DynamicObject customer) {
        return PartnerRows.address(customer);
    }
}
