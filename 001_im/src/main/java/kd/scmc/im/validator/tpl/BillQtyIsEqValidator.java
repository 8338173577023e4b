/*
 * Checks that bill rows whose unit equals their base unit carry equal quantity and base quantity.
 * validate first decides from the first bill's type whether the batch inherits from the apply-bill
 * template or the transform-bill template, by looking for each template's entity id in the type's
 * inherit path. Apply bills compare the approved quantity instead of the quantity, and transform
 * bills also check each row's after-conversion sub-rows. Every mismatch adds an error naming the
 * entry and its row sequence.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 单据行数量校验器
 * 校验规则：
 * 单位与基本单位相同时，数量须等于基本数量（申请单取核准数量；转换单另比较转换后分录的数量与基本数量）
 */
public class BillQtyIsEqValidator extends AbstractValidator {
    protected static final Log logger = LogFactory.getLog(BillQtyIsEqValidator.class);
    @Override
    public void validate() {
        try(TraceSpan span = Tracer.create("BillQtyValidator", "validate")){
            String entryName = null;
            String subEntryName = null;
            BillEntityType entityType = null;
            boolean isTransBill = false;
            boolean isApplyBill = false;
            // Loads each template's entity id by its number; these ids are matched against inherit
            // paths below, so types derived from the templates are recognized too.
            DynamicObject transObjType = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject","dentityid",new QFilter("number","=","im_transformbilltpl").toArray());
            DynamicObject applyObjType = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject","dentityid",new QFilter("number","=","im_applybilltpl").toArray());
            for (ExtendedDataEntity entity : this.dataEntities) {

                DynamicObject data = entity.getDataEntity();
                // The type and both flags are fixed from the first entity, so the batch is treated
                // as one bill type.
                if(entityType == null) {
                    entityType = (BillEntityType)data.getDataEntityType();
                    isTransBill = entityType.getInheritPath().contains(transObjType.getString("dentityid"));
                    isApplyBill = entityType.getInheritPath().contains(applyObjType.getString("dentityid"));
                }
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {

                    if(entryName == null) {
                        // The entry display name is read once and reused in every message of the
                        // batch.
                        entryName = entry.getDynamicObjectType().getDisplayName().getLocaleValue();
                    }
                    int seq = entry.getInt("seq");
                    DynamicObject unit = entry.getDynamicObject("unit");
                    DynamicObject baseUnit = entry.getDynamicObject("baseunit");
                    // Absolute values are compared, so a row with quantity -5 and base quantity 5
                    // passes.
                    BigDecimal qty = entry.getBigDecimal("qty").abs();
                    BigDecimal baseQty = entry.getBigDecimal("baseqty").abs();
                    // Rows missing either unit are skipped entirely, together with any transform
                    // sub-rows they hold.
                    if(unit == null || baseUnit == null) {
                        continue;
                    }

                    if(isApplyBill) {
                        // The approved quantity replaces the row quantity for the comparison, also
                        // as an absolute value.
                        qty = entry.getBigDecimal("auditqty").abs(); // 申请单取核准数量
                        // Units are matched by primary key, and compareTo ignores scale, so 5.0
                        // and 5.00 count as equal.
                        if(unit.getPkValue().equals(baseUnit.getPkValue())) {
                            // 单位与基本单位相同，但数量和基本数量不相同
                            if(qty.compareTo(baseQty) != 0){
                                this.addErrorMessage(entity,String.format(ResManager.loadKDString("%1$s第%2$s行，核准数量和基本数量不一致，请检查数据。", "BillQtyValidator_2", "scmc-im-opplugin",new Object[0]),entryName,seq));
                            }
                        }
                    } else {
                        // 单位与基本单位相同，但数量和基本数量不相同
                        if(unit.getPkValue().equals(baseUnit.getPkValue())) {
                            if(qty.compareTo(baseQty) != 0){
                                this.addErrorMessage(entity,String.format(ResManager.loadKDString("%1$s第%2$s行，数量和基本数量不一致，请检查数据。", "BillQtyValidator_0", "scmc-im-opplugin",new Object[0]),entryName,seq));
                            }
                        }
                        // 转换单比较转换后分录的数量与基本数量
                        if(isTransBill){
                            // Sub-rows are checked whether or not the parent row's units match,
                            // and their quantities are compared as stored, without absolute
                            // values, so -2 and 2 differ.
                            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("afterentity");
                            for (DynamicObject subEntry : subEntrys) {
                                // The sub-entry name is likewise read once for the whole batch.
                                if(subEntryName == null) {
                                    subEntryName = subEntry.getDynamicObjectType().getDisplayName().getLocaleValue();
                                }
                                int afterSeq = subEntry.getInt("seq");
                                DynamicObject afterUnit = subEntry.getDynamicObject("unit1");
                                DynamicObject afterBaseUnit = subEntry.getDynamicObject("baseunit1");
                                BigDecimal afterQty = subEntry.getBigDecimal("qty1");
                                BigDecimal afterBaseQty = subEntry.getBigDecimal("baseqty1");
                                if(afterUnit == null || afterBaseUnit == null) {
                                    continue;
                                }
                                if(afterUnit.getPkValue().equals(afterBaseUnit.getPkValue())) {
                                    // 单位与基本单位相同，但数量和基本数量不相同
                                    if(afterQty.compareTo(afterBaseQty) != 0){
                                        this.addErrorMessage(entity,String.format(ResManager.loadKDString("%1$s第%2$s行对应的%3$s第%4$s行，数量和基本数量不一致，请检查数据。", "BillQtyValidator_1", "scmc-im-opplugin",new Object[0]),entryName,seq,subEntryName,afterSeq));
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

    }
}
