/*
 * Stand-in for the supply-chain base-data application's common service: the invoice business
 * type (store entity bd_invoicebiztype) that an application uses for an invoice type, i.e. the
 * first row whose "invoicetype" is that type and whose "appid" is that application or blank.
 */
package kd.bos.standin.service.mpscmm.msbd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class CommonHelperService {

    /** The invoice business type for the invoice type in the application, or null. */
    public DynamicObject getInvoiceBizType(Long invoiceTypeId, String appId) {
        for (DynamicObject bizType : DataStore.all("bd_invoicebiztype")) {
            String app = bizType.getString("appid");
            if (Values.compare(bizType.get("invoicetype"), invoiceTypeId) == 0
                    && (app == null || app.isBlank() || app.equals(appId))) {
                return bizType;
            }
        }
        return null;
    }
}
