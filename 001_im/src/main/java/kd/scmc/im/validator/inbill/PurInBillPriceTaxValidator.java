/*
 * Checks that each entry row's cost amount equals the row's tax-inclusive amount in base currency
 * minus its deductible tax, rounded to the currency's amount precision. validate passes each bill
 * to checkPriceTax, which reports each mismatched row with the bill number and the row's seq.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PurInBillPriceTaxValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // “计成本金额” = “价税合计（本位币）-可抵扣税额”
            this.checkPriceTax(extendedDataEntity);
        }
    }

    /**
     * “计成本金额” = “价税合计（本位币）-可抵扣税额”
     * @param extendedDataEntity
     */
    private void checkPriceTax(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // 本位币精度
        int amountPrecision = 2;
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if(currency!=null){
            amountPrecision = currency.getInt("amtprecision");
        }
        String billNo = dataEntity.getString("billno");
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            int seq = entry.getInt("seq");
            String taxPayer = entry.getString("taxpayertype");
            // Only rows with a taxpayer type are compared; rows where it is blank are skipped.
            if (StringUtils.isNotBlank(taxPayer)) {
                // 价税合计（本位币）
                BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
                // 可抵扣税额
                BigDecimal curDeductibleAmt = entry.getBigDecimal("curdeductibleamt");
                // 计成本金额
                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                // 计算得到计成本金额
                BigDecimal calInterCostAmt = curAmountAndTax.subtract(curDeductibleAmt).setScale(amountPrecision, 4);
                // The expected value is rounded with mode 4, which is BigDecimal.ROUND_HALF_UP.
                // For example, 113.456 minus 13.001 gives 100.455, which rounds to 100.46 at two
                // places. compareTo ignores scale, so a stored 100.460 also matches.
                if (interCostAmt.compareTo(calInterCostAmt) != 0) {
                    // 单据%1$s，分录第%2$s行，“计成本金额”不等于 “价税合计(本位币)-可抵扣税额”，请检查数据。
                    String tipMsg = ResManager.loadKDString("单据%1$s，分录第%2$s行，“计成本金额”不等于 “价税合计(本位币)-可抵扣税额”，请检查数据。",
                            "PurInBillPriceTaxValidator_0", "scmc-im-opplugin", new Object[0]);
                    addErrorMessage(extendedDataEntity, String.format(tipMsg, billNo, seq));
                }
            }
        }


    }

}
