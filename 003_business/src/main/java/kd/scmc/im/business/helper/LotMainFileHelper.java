package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批号主档: in lot master-file mode each lot number of a material is a bd_lot object (number,
 * material), and the bill rows refer to it (lot) besides carrying the number (lotnumber).
 */
public class LotMainFileHelper {

    /** 批号主档模式的参数编码 (sbs_scmcapplevelparam) */
    private static final String LOT_MAIN_FILE_PARAM = "INV0010";

    /**
     * 是否启用批号主档
     */
    public static boolean isUseLotMainFile() {
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", LOT_MAIN_FILE_PARAM);
    }

    /**
     * 匹配批号主档: each row with a lot number gets the lot master file of its material with that
     * number; on submit a number with no master file yet gets a new one.
     *
     * @param op the operation, such as submit
     */
    public static void matchBillLotId(DynamicObject[] bills, String op) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                String lotNumber = entry.getString("lotnumber");
                DynamicObject material = entry.getDynamicObject("material");
                if (lotNumber == null || lotNumber.trim().isEmpty() || material == null) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                Object materialId = master == null ? material.getPkValue() : master.getPkValue();
                QFilter filter = new QFilter("number", "=", lotNumber).and(new QFilter("material", "=", materialId));
                DynamicObject lot = BusinessDataServiceHelper.loadSingle("bd_lot", "id,number,material", filter.toArray());
                if (lot == null && "submit".equals(op)) {
                    lot = BusinessDataServiceHelper.newDynamicObject("bd_lot");
                    lot.set("number", lotNumber);
                    lot.set("material", master == null ? material : master);
                    SaveServiceHelper.save(new DynamicObject[] {lot});
                }
                entry.set("lot", lot);
            }
        }
    }
}
