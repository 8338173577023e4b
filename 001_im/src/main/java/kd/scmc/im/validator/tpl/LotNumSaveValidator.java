package kd.scmc.im.validator.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 批号保存校验: a row whose material (its inventory information) is lot-managed (enablelot) must
 * carry a lot number.
 */
public class LotNumSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkBill(dataEntity);
        }
    }

    /** Adds an error for each lot-managed row of the bill that has no lot number. */
    protected void checkBill(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject material = entries.get(i).getDynamicObject("material");
            String lotNumber = entries.get(i).getString("lotnumber");
            // Rows without a material are skipped. A blank or whitespace lot number counts as
            // missing.
            if (material != null && material.getBoolean("enablelot") && (lotNumber == null || lotNumber.trim().isEmpty())) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行：物料启用了批号管理，批号必填。",
                        "LotNumSaveValidator_0", "scmc-im-opplugin"), i + 1));
            }
        }
    }
}
