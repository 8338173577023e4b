/*
 * Checks the location field on the after-adjustment sub-entries (afterentity) under each bill
 * entry, using warehouse and location field keys passed to the constructor. For each bill entry it
 * gathers the sub-entry seq values where the warehouse enables locations but none is entered, and
 * those where the warehouse does not enable locations yet one is entered. It then adds up to two
 * error messages per bill entry, naming the entry's position, the sub-entry display name and the
 * seq set. Sub-rows without a warehouse are skipped.
 */
package kd.scmc.im.validator.adjustbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 调整单，货位必录校验
 * 
 * */
public class AdjustLocationMustInputValidator extends AbstractValidator {

    private String warehouse;
    private String loaction;

    public AdjustLocationMustInputValidator(String warehouse, String loaction) {
        this.warehouse = warehouse;
        this.loaction = loaction;
    }

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkLoaction(dataEntity);
        }

    }

    /**
     * 
     * 货位必录校验
     * 
     * @param entity
     */
    private void checkLoaction(ExtendedDataEntity entity) {
        DynamicObject invBill = entity.getDataEntity();
        DynamicObjectCollection col = invBill.getDynamicObjectCollection("billentry");

        // seq is the 1-based position of the bill entry in billentry, raised before use so the
        // first entry reports 1; sub-entries report their own seq field instead.
        int seq = 0;
        Object[] errorMsgParams = null;
        InvBillErrorCode errorCodeObj = null;
        for (DynamicObject entry : col) {
            seq += 1;
            // Both sets are created anew for each bill entry, so each message lists only that
            // entry's sub-rows.
            Set<Integer> set = new HashSet<>(col.size());
            // 货位未开启
            Set<Integer> errLocSet = new HashSet<>(col.size());
            DynamicObjectCollection subCol = entry.getDynamicObjectCollection("afterentity");
            for (DynamicObject dym : subCol) {
                DynamicObject Wh = dym.getDynamicObject(warehouse);
                if (CommonUtils.isNull(Wh)) {
                    // 仓库必录校验那里校验提示
                    continue;
                }
                final boolean isOpenLocation = Wh.getBoolean("isopenlocation");
                // 货位开启
                DynamicObject loc = dym.getDynamicObject(loaction);
                // Example: sub-row seq 2 with a warehouse whose isopenlocation is false and a
                // location entered goes into errLocSet {2}; sub-row seq 3 with isopenlocation true
                // and no location goes into set {3}.
                if (!isOpenLocation) {
                    if (loc != null) {
                        // 未启用货位，则必须不录入
                        errLocSet.add(dym.getInt("seq"));
                    }
                    continue;
                }
                if (CommonUtils.isNull(loc)) {
                    set.add(dym.getInt("seq"));
                }
            }
            // 统一校验提示

            errorCodeObj = new InvBillErrorCode();
            final String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
            final String afterEntryName = subCol.getDynamicObjectType().getDisplayName().getLocaleValue();
            String tip;
            if (set.size() > 0) {
                // Parameter order expected by the message: entry display name, entry position,
                // sub-entry display name, set of sub-row seq values.
                errorMsgParams = new Object[] {entryName, seq, afterEntryName, set};
                tip = CommonUtils.getCodeErrorMessage(errorCodeObj.getCONFIRM_AFTER_ENTRY_LOACTION(), errorMsgParams);
                this.addErrorMessage(entity, tip);

            }
            if (errLocSet.size() > 0) {
                tip = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getCONFIRM_AFTER_ENTRY_NO_LOACTION(),
                        new Object[] {entryName, seq, afterEntryName, errLocSet});
                this.addErrorMessage(entity, tip);
            }
        }

    }

}
