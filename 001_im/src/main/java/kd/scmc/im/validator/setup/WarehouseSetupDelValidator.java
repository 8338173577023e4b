package kd.scmc.im.validator.setup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 仓库设置删除校验器
 *
 * A setup whose warehouse has finished initialisation (initstatus "B") carries the warehouse's
 * live inventory for the org, so it cannot be deleted; one still initialising ("A") can.
 */
public class WarehouseSetupDelValidator extends AbstractValidator {

	private static final String FINISH_INIT = "B";

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject setup = extendedDataEntity.getDataEntity();
			// Any other status, null included, lets the setup be deleted.
			if (!FINISH_INIT.equals(setup.getString("initstatus"))) {
				continue;
			}
			DynamicObject org = setup.getDynamicObject("org");
			DynamicObject warehouse = setup.getDynamicObject("warehouse");
			// A missing org or warehouse shows an empty name rather than stopping the check.
			this.addMessage(extendedDataEntity,
					ResManager.loadKDString("库存组织[{0}]的仓库[{1}]已结束初始化，不能删除仓库设置。",
							"WarehouseSetupDelValidator_0", "scmc-im-opplugin",
							org == null ? "" : org.getString("name"),
							warehouse == null ? "" : warehouse.getString("name")),
					ErrorLevel.Error);
		}
	}
}
