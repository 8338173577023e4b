package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.scmc.im.validator.tpl.LotNumSaveValidator;

/**
 * 委外入库批号保存校验: the inherited lot-number check, for each bill whose model type is not B
 * (as OMSerialNumberSaveValidator, model type B needs no check).
 */
public class OMLotNumSaveValidator extends LotNumSaveValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // A bill without a modeltype property is checked as well; only an explicit B skips the
            // check.
            if (!dataEntity.getDataEntity().containsProperty("modeltype") || !"B".equals(dataEntity.getDataEntity().getString("modeltype"))) {
                checkBill(dataEntity);
            }
        }
    }
}
