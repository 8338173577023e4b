/*
 * On inspection bills whose inventory scheme updates both inbound and outbound stock, checks that
 * each entry row's inbound and outbound inventory types have the same number. Rows where either
 * type is empty are not compared.
 */
package kd.scmc.im.validator.inspect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;

public class InvInspectEntryInvTypeValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            this.checkInvType(dataEntity);
        }

    }

    private void checkInvType(ExtendedDataEntity dataEntity){
        DynamicObject targetObj = dataEntity.getDataEntity();
        DynamicObject invScheme = targetObj.getDynamicObject("invscheme");
        // A bill with no scheme, or (below) no entry rows, has nothing to check.
        if (invScheme == null) {
            return;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

        // 校验分录中，出入库库存类型必须一致
        DynamicObjectCollection entryList = targetObj.getDynamicObjectCollection("billentry");
        if(CollectionUtils.isEmpty(entryList)){
            return;
        }
        DynamicObject entry;
        for (int i = 0; i < entryList.size(); i++) {
            entry = entryList.get(i);
            DynamicObject invType = entry.getDynamicObject("invtype");
            DynamicObject outInvType = entry.getDynamicObject("outinvtype");
            // Types are compared by number, not by object. The two flags belong to the bill, so
            // when either is false no row is checked.
            if(isInUpdate && isOutUpdate
                    && invType != null
                    && outInvType != null
                    && !invType.getString("number").equals(outInvType.getString("number"))){
                // The row shown is the 1-based position in the entry list (i+1), not the seq
                // field.
                String msg = ResManager.loadKDString("物料明细第{0}行：【出库库存类型】和【入库库存类型】需一致。",
                        "InvInspectEntryInvTypeValidator_0",
                        "scmc-im-opplugin",new Object[]{i+1});
                this.addErrorMessage(dataEntity,msg);
            }
        }
    }


}
