package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 供应商: a supplier's default contact and address (its entries entry_linkman and
 * entry_address, each row marked isdefault).
 */
public class SupplierHelper {

    /** The supplier's default contact row (the first when none is marked), or null. */
    public static DynamicObject getDefaultLinkMan(DynamicObject supplier) {
        // The contact entry is entry_linkman. The address lookup below reads entry_address
        // instead.
        return PartnerRows.defaultRow(supplier, "entry_linkman");
    }

    /** The address text of the supplier's default address row that is not invalid, or null. */
    public static LocaleString getValidDefaultMultilingualAddress(DynamicObject supplier) {
        return PartnerRows.address(supplier);
    }
}
