package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 供应商/客户工具：分录的货主、保管者类型为供应商或客户且为空时，取单头的供应商或客户
 */
public class SupplierAndCustomerHelper {

    /**
     * Each pair is a type field and the partner field it qualifies. The out pairs cover the row's
     * out side.
     */
    private static final String[][] PARTNER_FIELDS = {{"ownertype", "owner"}, {"keepertype", "keeper"},
        {"outownertype", "outowner"}, {"outkeepertype", "outkeeper"}};

    /** Empty owner and keeper fields of supplier type on the row become the header supplier. */
    public static void setSupplier(IFormView view, int rowIndex) {
        setPartner(view.getModel(), rowIndex, "bd_supplier", "supplier");
    }

    /** Empty owner and keeper fields of customer type on the row become the header customer. */
    public static void setCustomer(IFormView view, int rowIndex) {
        setPartner(view.getModel(), rowIndex, "bd_customer", "customer");
    }

    private static void setPartner(IDataModel model, int rowIndex, String type, String headerKey) {
        DynamicObject partner = (DynamicObject) model.getValue(headerKey);
        // With no header supplier or customer there is nothing to copy, and the row is left
        // unchanged.
        if (partner == null) {
            return;
        }
        for (String[] field : PARTNER_FIELDS) {
            // Only empty partner fields whose type matches are filled. A partner already chosen is
            // never overwritten.
            if (type.equals(model.getValue(field[0], rowIndex)) && model.getValue(field[1], rowIndex) == null) {
                model.setValue(field[1], partner, rowIndex);
            }
        }
    }
}
