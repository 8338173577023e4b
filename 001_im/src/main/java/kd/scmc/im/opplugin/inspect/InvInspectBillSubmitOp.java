/*
 * Prepares the entry fields that the inspection task bill's submit reads and writes, and registers
 * the location, inventory-type, bill, material and start-date validators. Before the submit
 * transaction, it resets each entry's remaining inspection quantities and fills an empty qualified
 * warehouse. For most business types the fill comes from the out warehouse and location. For types
 * in the material sale-return set, it comes from the entry's own warehouse and location instead.
 */
package kd.scmc.im.opplugin.inspect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scmc.im.consts.InvInspectBillConst;
import kd.scmc.im.validator.general.LocationMustInputValidator;
import kd.scmc.im.validator.general.StartDateValidator;
import kd.scmc.im.validator.inspect.InvInspectBillSaveValidator;
import kd.scmc.im.validator.inspect.InvInspectEntryInvTypeValidator;
import kd.scmc.im.validator.inspect.InvInspectMaterialValidator;
import kd.scmc.im.validator.inspect.LocationWithTransValidator;

/***
 * 
 * 检验任务单提交的Op插件
 *
 */
public class InvInspectBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The field keys added here are loaded into the entities passed to the operation. Without
        // them, the entries would lack the warehouse, location and quantity values that
        // beforeExecuteOperationTransaction reads and sets.
        super.onPreparePropertys(e);
        // entry
        e.getFieldKeys().add("billentry.qualifiedwarehouse");
        e.getFieldKeys().add("billentry.qualifiedlocation");
        e.getFieldKeys().add("billentry.unqualifiedwarehouse");
        e.getFieldKeys().add("billentry.unqualifiedlocation");
        e.getFieldKeys().add("billentry.leftinspqty");
        e.getFieldKeys().add("billentry.leftinspbaseqty");

        e.getFieldKeys().add("billentry.outwarehouse");
        e.getFieldKeys().add("billentry.outlocation");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.qty");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The out pair is checked with the transit-aware validator, while the qualified pair and
        // the unqualified pair each get a location-must-input check.
        e.addValidator(new LocationWithTransValidator("outwarehouse", "outlocation"));
        e.addValidator(new LocationMustInputValidator("qualifiedwarehouse", "qualifiedlocation"));
        e.addValidator(new LocationMustInputValidator("unqualifiedwarehouse", "unqualifiedlocation"));
        e.addValidator(new InvInspectEntryInvTypeValidator());
        e.addValidator(new InvInspectBillSaveValidator());
        e.addValidator(new InvInspectMaterialValidator());
        // There is one start-date check per warehouse field, each keyed on the bill's org.
        e.addValidator(new StartDateValidator("org", "outwarehouse", "org", null, false));
        e.addValidator(new StartDateValidator("org", "qualifiedwarehouse", "org", null, false));
        e.addValidator(new StartDateValidator("org", "unqualifiedwarehouse", "org", null, false));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        for (DynamicObject obj : dataEntities) {
            DynamicObjectCollection billEntryList = obj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntryList) {
                // The remaining inspection quantities are set to the full quantity and base
                // quantity on every submit, before the qualified-warehouse check. Rows that keep
                // their own qualified warehouse are therefore reset too.
                entry.set("leftinspqty", entry.getBigDecimal("qty"));
                entry.set("leftinspbaseqty", entry.getBigDecimal("baseqty"));
                DynamicObject qualifiedWarehouse = entry.getDynamicObject("qualifiedwarehouse");
                if (qualifiedWarehouse != null) {
                    continue;
                }
                DynamicObject outWarehouse = entry.getDynamicObject("outwarehouse");
                DynamicObject outLocation = entry.getDynamicObject("outlocation");
                // bizType is read without a null check, so every submitted bill must carry a
                // business type once one of its rows reaches this point.
                DynamicObject bizType = obj.getDynamicObject("biztype");
                // For example, with a sale-return business type, the entry's own warehouse and
                // location replace the out pair as the source of the fill.
                if (InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(bizType.getString("number"))) {
                    outWarehouse = entry.getDynamicObject("warehouse");
                    outLocation = entry.getDynamicObject("location");
                }
                // Submit fills the default when the pair is complete, or when the warehouse does
                // not manage locations (so no location is expected); a location-managed warehouse
                // without a location leaves the row empty for the location validators.
                if (outWarehouse != null && (outLocation != null || !outWarehouse.getBoolean("isopenlocation"))) {
                    entry.set("qualifiedwarehouse", outWarehouse);
                    entry.set("qualifiedlocation", outLocation);
                }
            }
        }
    }
}
