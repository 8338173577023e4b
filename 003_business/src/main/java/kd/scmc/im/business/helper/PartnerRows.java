package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 往来单位分录: the default rows of a supplier's or customer's contact and address entries.
 */
class PartnerRows {

    /** The row marked isdefault of the partner's entry (the first row when none is), or null. */
    static DynamicObject defaultRow(DynamicObject partner, String entry) {
        if (partner == null) {
            return null;
        }
        DynamicObject full = partner;
        // A partner loaded without the entry, such as a reference value, is reloaded in full by
        // its type name and id.
        if (!partner.containsProperty(entry)) {
            full = BusinessDataServiceHelper.loadSingle(partner.getPkValue(), partner.getDynamicObjectType().getName());
        }
        if (full == null || !full.containsProperty(entry)) {
            return null;
        }
        DynamicObject first = null;
        for (DynamicObject row : full.getDynamicObjectCollection(entry)) {
            // Invalid rows are skipped both as default and as fallback.
            if (row.getBoolean("invalid")) {
                continue;
            }
            if (row.getBoolean("isdefault")) {
                return row;
            }
            // The first valid row is kept as fallback, and a later isdefault row still wins.
            // Example: rows A and B with B default give B; with no default they give A.
            first = first == null ? row : first;
        }
        return first;
    }

    /** The address text of the partner's default valid address row, or null. */
    static LocaleString address(DynamicObject partner) {
        DynamicObject row = defaultRow(partner, "entry_address");
        // A missing row or a null address gives null, not an empty LocaleString.
        String address = row == null ? null : row.getString("address");
        return address == null ? null : new LocaleString(address);
    }
}
