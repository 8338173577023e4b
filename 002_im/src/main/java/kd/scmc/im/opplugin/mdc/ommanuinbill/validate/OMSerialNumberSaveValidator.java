/*
 * Runs the inherited serial-number save check on a batch of bills only when no bill in the batch
 * has model type "B", so a single such bill turns the check off for the whole batch.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.scmc.im.validator.tpl.SerialNumberSaveValidator;

public class OMSerialNumberSaveValidator extends SerialNumberSaveValidator {
    @Override
    public void validate() {
        //任一单据模式类型为B时,不必校验
        boolean isCheck = true;
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bills whose type has no modeltype property still count as needing the check.
            if (bill.containsProperty("modeltype")&&"B".equals(bill.getString("modeltype"))) {
                isCheck = false;
                break;
            }
        }
        if (isCheck) {
            super.validate();
        }
    }
}
