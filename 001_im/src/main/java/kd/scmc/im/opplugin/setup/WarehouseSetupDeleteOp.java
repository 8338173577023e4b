/*
 * Delete operation for warehouse setups. It adds the fields the validator and helper read,
 * registers WarehouseSetupDelValidator and loads the setups' material entries before the
 * transaction starts. Inside the transaction it hands those entries to
 * WarehouseSetupHelper.syncDefaultWarehouse with the flag false. The field carries the loaded
 * entries from the first of those hooks to the second.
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
import kd.scmc.im.validator.setup.WarehouseSetupDelValidator;

/**
 * 仓库设置删除操作
 *
 */
public class WarehouseSetupDeleteOp extends AbstractOperationServicePlugIn {

	/**
	 * Set in beforeExecuteOperationTransaction and read in beginOperationTransaction; stays null
	 * when the entity array is empty.
	 */
	private Map<Long, Map<String, Long>> materialEntryMap = null;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 预加载字段
		List<String> keys = e.getFieldKeys();
		// Added so the data entities passed to the validator and to the later hooks carry these
		// fields.
		keys.add("initstatus");
		keys.add("warehouse");
		keys.add("org");
		keys.add("operatoruser");
		keys.add("materialnumber");
		keys.add("materialgrpnumber");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 添加校验器
		e.addValidator(new WarehouseSetupDelValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 事务开始前加载物料分录
		DynamicObject[] entities = e.getDataEntities();
		if (ObjectUtils.isEmpty(entities)) {
			return;
		}
		// Loaded by the primary keys of the records being deleted, before the transaction opens.
		this.materialEntryMap = WarehouseSetupHelper
				.loadMaterialEntryMap(
						Stream.of(entities).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 同步组织默认仓库
		DynamicObject[] entities = e.getDataEntities();
		// The false flag separates delete from save, which passes true with the same helper and
		// the same kind of map.
		WarehouseSetupHelper.syncDefaultWarehouse(entities, this.materialEntryMap, false);
	}

}
