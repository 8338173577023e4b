package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 下推/接口单据的库存事务: fills the inventory-scheme fields of the rows of a bill that came
 * without them (from BOTP or the web API) from the scheme's first entry rows: inbound type,
 * status, owner and keeper types when it updates inbound stock, the outbound ones when it updates
 * outbound stock. Values already on a row stay.
 */
public class ImBillBotpHelp {

    /** Fills the scheme defaults into the rows. */
    public static void dealEntryScheme(DynamicObject bill, DynamicObjectCollection entries, DynamicObject invScheme) {
        if (invScheme == null) {
            return;
        }
        // Only the first row of each scheme entry is used. An absent or empty entry gives null,
        // and its group of fields is skipped.
        DynamicObject inType = first(invScheme, "invtypeentry");
        DynamicObject inStatus = first(invScheme, "invstatusentry");
        DynamicObject outType = first(invScheme, "outinvtypeentry");
        DynamicObject outStatus = first(invScheme, "outinvstatusentry");
        boolean inUpdate = invScheme.getBoolean("isinupdate");
        boolean outUpdate = invScheme.getBoolean("isoutupdate");
        for (DynamicObject row : entries) {
            // Inbound fields are filled only when the scheme updates inbound stock; the outbound
            // ones below follow isoutupdate in the same way.
            if (inUpdate && inType != null) {
                fill(row, "invtype", inType.get("invtype"));
                fill(row, "ownertype", inType.get("ownertype1"));
                fill(row, "keepertype", inType.get("keepertype1"));
            }
            if (inUpdate && inStatus != null) {
                fill(row, "invstatus", inStatus.get("invstatus"));
            }
            if (outUpdate && outType != null) {
                fill(row, "outinvtype", outType.get("outinvtype"));
                fill(row, "outownertype", outType.get("outownertype1"));
                fill(row, "outkeepertype", outType.get("outkeepertype1"));
            }
            if (outUpdate && outStatus != null) {
                fill(row, "outinvstatus", outStatus.get("outinvstatus"));
            }
        }
    }

    private static DynamicObject first(DynamicObject scheme, String entry) {
        if (!scheme.containsProperty(entry) || scheme.getDynamicObjectCollection(entry).isEmpty()) {
            return null;
        }
        return scheme.getDynamicObjectCollection(entry).get(0);
    }

    private static void fill(DynamicObject row, String field, Object value) {
        Object current = row.get(field);
        // A null or empty-text row value counts as missing and is overwritten. A null scheme value
        // never overwrites anything.
        if (value != null && (current == null || "".equals(current))) {
            row.set(field, value);
        }
    }
}
