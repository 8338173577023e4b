/*
 * Save operation for warehouse setups. It adds the operator, material, material-group and sequence
 * fields and registers WarehouseSetupValidator. Before the transaction it loads the material
 * entries by primary key. Inside the transaction it passes them to
 * WarehouseSetupHelper.syncDefaultWarehouse with the flag true.
 */
package kd.scmc.im.opplugin.setup;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.im.business.helper.WarehouseSetupHelper;
import kd.scmc.im.validator.setup.WarehouseSetupValidator;

/**
 * 仓库设置保存事务操作
 *
 */
public class WarehouseSetupSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Filled before the transaction and read inside it; stays null if no entities were given.
	 */
	private Map<Long, Map<String, Long>> materialEntryMap = null;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Added so the entities reaching the validator and the helper carry these fields; seq is
		// requested here but not in the delete operation.
		List<String> keys = e.getFieldKeys();
		keys.add("operatoruser");
		keys.add("materialnumber");
		keys.add("materialgrpnumber");
		keys.add("seq");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 注册校验器
		e.addValidator(new WarehouseSetupValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 事务开始前加载物料分录
		DynamicObject[] entities = e.getDataEntities();
		if (ObjectUtils.isEmpty(entities)) {
			return;
		}
		// Keyed by the setups' primary keys and loaded before the transaction opens.
		this.materialEntryMap = WarehouseSetupHelper
				.loadMaterialEntryMap(
						Stream.of(entities).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 同步组织默认仓库
		DynamicObject[] entities = e.getDataEntities();
		// The true flag marks this as a save; the delete operation calls the same helper with
		// false.
		WarehouseSetupHelper.syncDefaultWarehouse(entities, this.materialEntryMap, true);
	}

}
