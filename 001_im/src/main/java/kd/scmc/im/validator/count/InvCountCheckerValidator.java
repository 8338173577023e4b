/*
 * Adds a message for each bill whose checker reference field is empty, checking each bill once.
 */
package kd.scmc.im.validator.count;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 盘点人不能为空的校验
 * 
 *
 */
public class InvCountCheckerValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            checkerIsEmptyByOnOperateCheck(entity);
        }
    }

    /**
     * 盘点人不为空校验
     * 
     * @param entity
     */
    private void checkerIsEmptyByOnOperateCheck(ExtendedDataEntity entity) {
        // The cast assumes checker holds a reference object; a null value means no checker was
        // chosen and yields the message.
        DynamicObject checkerDy = (DynamicObject) entity.getDataEntity().get("checker");
        if (checkerDy == null) {
            addMessage(entity,
                    ResManager.loadKDString("盘点人不能为空。",
                            "InvCountCheckerValidator_1",
                            "scmc-im-opplugin"));
            return;
        }
    }

}
