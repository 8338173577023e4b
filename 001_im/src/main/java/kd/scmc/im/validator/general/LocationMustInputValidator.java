/*
 * Checks each bill's entries against their warehouse: when the warehouse enables locations a
 * location must be entered, and when it does not, none may be. checkLocation walks billentry once
 * and collects 1-based row positions into two sets. It then adds at most two error messages
 * listing those rows together with the display names of the warehouse and location fields. The
 * field keys come from the constructor, rows without a warehouse are left to a separate warehouse
 * check, and the whole run sits inside a trace span.
 */
package kd.scmc.im.validator.general;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 货位必录检查
 */

public class LocationMustInputValidator extends AbstractValidator {

    private String warehouse;
    private String location;

    public LocationMustInputValidator(String warehouse, String location) {
        this.warehouse = warehouse;
        this.location = location;
    }

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("LocationMustInputValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkLocation(dataEntity);
            }
        }
    }

    /**
     * 货位必录校验
     * 
     * @param entity
     */
    private void checkLocation(ExtendedDataEntity entity) {
        DynamicObject invBill = entity.getDataEntity();
        DynamicObjectCollection col = invBill.getDynamicObjectCollection("billentry");
        // 取仓库、货位字段的元数据，用于提示显示名
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        IDataEntityProperty property = dataEntityType.findProperty(warehouse);
        IDataEntityProperty fieldProperty = dataEntityType.findProperty(location);
        Set<Integer> set = new HashSet<>(col.size());
        // 货位未开启
        Set<Integer> errLocSet = new HashSet<>(col.size());

        // seq is the entry's 1-based position in the collection, not its seq field. Example: the
        // third entry, with isopenlocation true and no location, puts 3 into set.
        int seq = 0;
        for (DynamicObject dym : col) {
            seq += 1;
            DynamicObject Wh = dym.getDynamicObject(warehouse);
            if (CommonUtils.isNull(Wh)) {
                // 仓库必录校验那里校验提示
                continue;
            }
            final boolean isOpenLocation = Wh.getBoolean("isopenlocation");
            // 货位开启
            DynamicObject loc = dym.getDynamicObject(location);
            if (!isOpenLocation) {
                if (loc != null) {
                    // 未启用货位，则必须不录入
                    errLocSet.add(seq);
                }
                continue;
            }
            if (CommonUtils.isNull(loc)) {
                set.add(seq);
            }
        }
        // 统一校验提示
        String warehouseName = property == null ? null : property.getDisplayName().getLocaleValue();
        String locationName = fieldProperty == null ? null : fieldProperty.getDisplayName().getLocaleValue();
        String tip;
        if (set.size() > 0) {
            // Parameter order expected by the message: row set, warehouse field name, location
            // field name.
            tip = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getCONFIRM_ENTRY_LOACTION(),
                    new Object[] {set, warehouseName, locationName});
            this.addErrorMessage(entity, tip);

        }
        if (errLocSet.size() > 0) {
            tip = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getCONFIRM_ENTRY_NO_LOACTION(),
                    new Object[] {errLocSet, warehouseName, locationName});
            this.addErrorMessage(entity, tip);
        }
    }

}
