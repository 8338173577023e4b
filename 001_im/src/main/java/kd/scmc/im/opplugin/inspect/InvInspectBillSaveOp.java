/*
 * Registers the entry inventory-type, bill and material validators for the inspection task bill's
 * temporary save. Before the save transaction, it fills each entry's qualified warehouse and
 * location from that entry's out warehouse and location. The fill is applied only to rows whose
 * qualified warehouse is still empty, so values the user entered are kept.
 */
package kd.scmc.im.opplugin.inspect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scmc.im.validator.inspect.InvInspectBillSaveValidator;
import kd.scmc.im.validator.inspect.InvInspectEntryInvTypeValidator;
import kd.scmc.im.validator.inspect.InvInspectMaterialValidator;

/***
 * 
 * 检验任务单暂保存的Op插件
 *
 */

public class InvInspectBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvInspectEntryInvTypeValidator());
        e.addValidator(new InvInspectBillSaveValidator());
        e.addValidator(new InvInspectMaterialValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The platform may pass no entities, and returning here keeps the loop from throwing.
        if (dataEntities == null) {
            return;
        }
        for (DynamicObject obj : dataEntities) {
            DynamicObjectCollection billEntryList = obj.getDynamicObjectCollection("billentry");
            for (DynamicObject row : billEntryList) {
                DynamicObject outWarehouse = row.getDynamicObject("outwarehouse");
                DynamicObject outLocation = row.getDynamicObject("outlocation");
                DynamicObject qualifiedWarehouse = row.getDynamicObject("qualifiedwarehouse");
                // A row that has its own qualified warehouse keeps it, along with its qualified
                // location. Unlike submit, save copies the out pair even when it is empty or
                // incomplete.
                if (qualifiedWarehouse != null) {
                    continue;
                }
                row.set("qualifiedwarehouse", outWarehouse);
                row.set("qualifiedlocation", outLocation);
            }
        }
    }
}
