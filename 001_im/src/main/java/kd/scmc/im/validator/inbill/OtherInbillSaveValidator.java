/*
 * Runs over each bill being validated but adds no error messages. Instead it walks the bill's
 * entry rows and clears the price and amount of every row flagged as a gift (ispresent), so those
 * rows save with both values empty.
 */
package kd.scmc.im.validator.inbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;

public class OtherInbillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity entity : this.dataEntities) {
            this.checkIsPresent(entity);
        }

    }

    /**
     * 赠品行清空单价和金额
     */
    private void checkIsPresent(ExtendedDataEntity entity){
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection list = bill.getDynamicObjectCollection("billentry");
        // A bill with no entry rows is left unchanged.
        if(CollectionUtils.isEmpty(list)){
            return;
        }
        for (DynamicObject entry : list) {
            boolean isPresent = entry.getBoolean("ispresent");
            if (isPresent) {
                entry.set("price", null);
                entry.set("amount", null);
            }
        }
    }

}
