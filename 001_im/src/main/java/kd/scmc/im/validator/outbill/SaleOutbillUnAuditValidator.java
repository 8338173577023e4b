/*
 * Blocks the unaudit of sale-out bills by running two independent checks on each entity in the
 * batch. Each check adds an error message to the entity rather than throwing. The entrust check
 * looks at the bill's inventory scheme and at settled entrust quantities on the entry rows. The
 * direct-shipment check asks InvDirectTranHelper whether the bill is a supply transfer. Both
 * checks are lifted when the operation option variable backwriteoff_tag is exactly the string
 * "true".
 */
package kd.scmc.im.validator.outbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.business.helper.directTran.InvDirectTranHelper;
import kd.scmc.im.consts.InvschemeConsts;

/**
 * 销售出库单反审核校验器
 */
public class SaleOutbillUnAuditValidator extends AbstractValidator {
	/**
	 * 委托代销退货单是否已回写结算对账单标识
	 */
	private static final String BACKWRITEOFF_TAG = "backwriteoff_tag";

	@Override
	public void validate() {
		// Both checks run for each entity, so one bill can collect messages from both.
		for (ExtendedDataEntity entity : dataEntities) {
			// 检验委托代销
			this.checkEntrustSaleOutBill(entity);
			// 检验直运
			this.checkDirectTransSaleOutBill(entity);
		}
	}

	/**
	 * 检验委托代销销售出库单 不允许反审核
	 */
	private void checkEntrustSaleOutBill(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObject invscheme = (DynamicObject) bill.get("invscheme");
		// A bill with no inventory scheme returns here, so its entry rows are not checked for
		// settled quantities either.
		if (null == invscheme) {
			return;
		}
		Long invschemeId = (Long) invscheme.getPkValue();
		if (InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT.equals(invschemeId)
		        || InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT_BACK.equals(invschemeId)) {
			// Any value other than exactly "true" keeps the check active, including the "false"
			// default used when the variable is absent.
			String backWriteOffVal = this.getOption().getVariableValue(BACKWRITEOFF_TAG, "false");// 是否已回写对账单
			if ("true".equals(backWriteOffVal))// 如由结算对账单回写反审核，则不做控制
			{
				// Returning here also skips the settled-quantity loop below, so that loop never
				// blocks a write-back unaudit of an entrust bill.
				return;
			}
			this.addErrorMessage(entity, ResManager.loadKDString("委托代销售出/售出退回的单据不允许反审核",
			        "SaleOutbillUnAuditValidator_0", "scmc-im-opplugin", new Object[0]));
		}
		// No return follows the error above, so an entrust bill can get both messages. This loop
		// also runs for bills under any other non-null scheme.
		DynamicObjectCollection salOutBillEntries = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject salOutBillEntry : salOutBillEntries) {
			BigDecimal entrustverifybaseqty = salOutBillEntry.getBigDecimal("entrustverifybaseqty");
			BigDecimal entrustverifyqty = salOutBillEntry.getBigDecimal("entrustverifyqty");
			// A positive value in either the base-unit or the bill-unit quantity blocks the
			// unaudit; zero or negative values pass.
			if (entrustverifybaseqty.signum() > 0 || entrustverifyqty.signum() > 0) {
				this.addErrorMessage(entity, ResManager.loadKDString("存在委托代销已结算数量的单据不允许反审核",
				        "SaleOutbillUnAuditValidator_2", "scmc-im-opplugin", new Object[0]));
				// One message per bill is enough, so the loop stops at the first settled row.
				break;
			}
		}
	}

	/**
	 * 校验直运销售出库单不允许反审核
	 */
	private void checkDirectTransSaleOutBill(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		boolean isDirect = InvDirectTranHelper.isSupplyTrans(bill);
		if (isDirect) {
			// Same write-back bypass as in the entrust check.
			String backWriteOffVal = this.getOption().getVariableValue(BACKWRITEOFF_TAG, "false");// 是否已回写对账单
			if ("true".equals(backWriteOffVal))// 如由结算对账单回写反审核，则不做控制
			{
				return;
			}
			this.addErrorMessage(entity, ResManager.loadKDString("直运销售出库单不允许反审核",
			        "SaleOutbillUnAuditValidator_1", "scmc-im-opplugin", new Object[0]));
		}
	}
}
