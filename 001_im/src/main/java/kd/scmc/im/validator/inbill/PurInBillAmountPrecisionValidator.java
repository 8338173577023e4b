/*
 * Checks each bill so that the deductible tax amount and the cost amount on every entry row have
 * no more decimal places than the amount precision of the bill's currency. validate hands each
 * bill to checkAmountScale, which reads the precision once per bill and then tests the two fields
 * of each row separately. One row can therefore produce two error messages, each naming the bill
 * number and the row's seq.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PurInBillAmountPrecisionValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 校验单据明细行上“可抵扣税额”和“计成本金额”的精度，不能大于“本位币精度”
            this.checkAmountScale(extendedDataEntity);
        }
    }

    /**
     * 校验单据明细行上“可抵扣税额”和“计成本金额”的精度，不能大于“本位币精度”
     * @param extendedDataEntity
     */
    private void checkAmountScale(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        DynamicObject currency = dataEntity.getDynamicObject("currency");
        // Without a currency there is no precision to compare against, so the whole bill is
        // skipped.
        if(currency==null){
            return;
        }
        // 本位币精度
        int amountPrecision = currency.getInt("amtprecision");
        String billNo = dataEntity.getString("billno");
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            int seq = entry.getInt("seq");
            BigDecimal curDeductibleAmt = entry.getBigDecimal("curdeductibleamt");
            BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
            if (curDeductibleAmt != null) {
                // Trailing zeros are stripped before the scale is read, so only significant
                // decimals count. With precision 2, 12.3400 gives scale 2 and passes, while 12.345
                // gives scale 3 and fails. A whole value such as 100 gives a negative scale and
                // always passes.
                int scale = curDeductibleAmt.stripTrailingZeros().scale();
                if (scale > amountPrecision) {
                    // 单据%1$s，分录第%2$s行，“可抵扣税额”精度和本位币精度不一致，请检查数据。
                    String tipMsg = ResManager.loadKDString("单据%1$s，分录第%2$s行，“可抵扣税额”精度和本位币精度不一致，请检查数据。",
                            "PurInBillAmountPrecisionValidator_0",
                            "scmc-im-opplugin", new Object[0]);
                    addErrorMessage(extendedDataEntity, String.format(tipMsg, billNo, seq));
                }
            }

            if (interCostAmt != null) {
                int scale = interCostAmt.stripTrailingZeros().scale();
                if (scale > amountPrecision) {
                    // 单据%1$s，分录第%2$s行，“计成本金额”精度和本位币精度不一致，请检查数据。
                    String tipMsg = ResManager.loadKDString("单据%1$s，分录第%2$s行，“计成本金额”精度和本位币精度不一致，请检查数据。",
                            "PurInBillAmountPrecisionValidator_1",
                            "scmc-im-opplugin", new Object[0]);
                    addErrorMessage(extendedDataEntity, String.format(tipMsg, billNo, seq));
                }
            }

        }

    }

}
