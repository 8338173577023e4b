/*
 * Before a default-warehouse record is saved, adds its material or material group as a new row in
 * the warehouse setup (im_warehousesetup) that has the same org and warehouse. It first groups the
 * incoming records into a map from org id to warehouse ids and loads the matching setups with one
 * OR filter. It then indexes each setup's existing material and material-group rows in multi-key
 * maps. A row is appended only when neither the record's material nor its group is already listed,
 * and the loaded setups are then saved.
 */
package kd.scmc.im.opplugin.setup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.validator.setup.DefaultWarehouseSaveValidator;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ObjectUtils;

public class DefaultWarehouseSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new DefaultWarehouseSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		this.generateWarehouseSetup(entities);
	}

	private void generateWarehouseSetup(DynamicObject[] entities) {
		// Keys on org id; when two records share an org, the merge joins their warehouse sets. For
		// example, org 1 with warehouses 10 and 11 becomes {10, 11}. A new HashSet is built
		// because Collections.singleton cannot be added to.
		Map<Long, Set<Long>> orgWarehouseIdMap = Arrays.stream(entities).collect(Collectors.toMap(
				entity -> this.getPkId(entity.getDynamicObject("org")),
				entity -> Collections.singleton(this.getPkId(entity.getDynamicObject("defaultwarehouse"))),
				(set1, set2) -> {
					Set<Long> set = new HashSet<>();
					set.addAll(set1);
					set.addAll(set2);
					return set;
				}));
		QFilter qFilter = getOrgWarehouseFilter(orgWarehouseIdMap);
		// 通过 org, warehouse 过滤出对应的 仓库设置
		DynamicObject[] warehouseSetupDyms = BusinessDataServiceHelper.load("im_warehousesetup", "org,warehouse,materialentity.materialgrpnumber,materialentity.materialnumber", qFilter.toArray());
		// When no setup matches any org/warehouse pair, nothing is appended and nothing is saved.
		if (ObjectUtils.isEmpty(warehouseSetupDyms)) {
			return;
		}
		// Setups are keyed by (org, warehouse). The two string maps are keyed by (org, warehouse,
		// material or group id) and store the placeholder "1", because they are only used for
		// containsKey lookups.
		MultiKeyMap<Long, DynamicObject> warehouseSetupMap = new MultiKeyMap<>();
		MultiKeyMap<Long, String> materielWarehouseSetupMap = new MultiKeyMap<>();
		MultiKeyMap<Long, String> materielgrpWarehouseSetupMap = new MultiKeyMap<>();
		for (DynamicObject warehouseSetupDym : warehouseSetupDyms) {
			Long orgId = this.getPkId(warehouseSetupDym.getDynamicObject("org"));
			Long warehouseId = this.getPkId(warehouseSetupDym.getDynamicObject("warehouse"));
			warehouseSetupMap.put(orgId, warehouseId, warehouseSetupDym);
			// 将分录的 物料 与 物料组 放入集合
			DynamicObjectCollection entryRows = warehouseSetupDym.getDynamicObjectCollection("materialentity");
			for (DynamicObject entryRow : entryRows) {
				DynamicObject materielDym = entryRow.getDynamicObject("materialnumber");
				if (null != materielDym) {
					materielWarehouseSetupMap.put(orgId, warehouseId, this.getPkId(materielDym), "1");
				}
				DynamicObject materielGrpDym = entryRow.getDynamicObject("materialgrpnumber");
				if (null != materielGrpDym) {
					materielgrpWarehouseSetupMap.put(orgId, warehouseId, this.getPkId(materielGrpDym), "1");
				}
			}
		}
		for (DynamicObject entity : entities) {
			Long orgId = this.getPkId(entity.getDynamicObject("org"));
			Long warehouseId = this.getPkId(entity.getDynamicObject("defaultwarehouse"));
			Long materialId = this.getPkId(entity.getDynamicObject("materialnumber"));
			Long materialGrpId = this.getPkId(entity.getDynamicObject("materialgrpnumber"));
			// A record whose org/warehouse pair has no loaded setup is skipped; no setup is
			// created for it.
			DynamicObject warehouseSetup = warehouseSetupMap.get(orgId, warehouseId);
			if (null != warehouseSetup) {
				// 仓库设置已存在，判断物料或物料组是否为空
				if (null == materialId || !materielWarehouseSetupMap.containsKey(orgId, warehouseId, materialId)) {
					// 当前物料为空 或 物料分录中不存在当前物料
					if (null == materialGrpId || !materielgrpWarehouseSetupMap.containsKey(orgId, warehouseId, materialGrpId)) {
						// 当前物料组为空 或 物料组分录中不存在当前物料组
						// 物料 与 物料组 为空 或 不存在才往仓库设置中插入
						DynamicObjectCollection collection = warehouseSetup.getDynamicObjectCollection("materialentity");
						// 新增仓库设置分录
						DynamicObject newRow = collection.addNew();
						// If both material and group are set, only the material goes on the new
						// row. A record with neither still adds a row, left without either field.
						if (null != materialId) {
							// 新增的默认仓库存在物料
							DynamicObject materialDym = BusinessDataServiceHelper.newDynamicObject("bd_materialinventoryinfo");
							// Only the id is set, so the new row points at the existing material
							// by primary key instead of carrying a loaded copy.
							materialDym.set("id", materialId);
							newRow.set("materialnumber", materialDym);
						} else if (null != materialGrpId) {
							// 新增的默认仓库存在物料组
							DynamicObject dym = BusinessDataServiceHelper.newDynamicObject("bd_materialgroup");
							dym.set("id", materialGrpId);
							newRow.set("materialgrpnumber", dym);
						}
					}
				}
			}
		}
		if (ObjectUtils.isEmpty(warehouseSetupDyms)) {
			return;
		}
		// Saves every loaded setup, including those that got no new row.
		SaveServiceHelper.save(warehouseSetupDyms);
	}

	private static QFilter getOrgWarehouseFilter(Map<Long, Set<Long>> orgWarehouseMap) {
		// Starts from a condition comparing 1 with 2, which never holds, so rows are selected only
		// by the OR'd (org AND warehouse in set) branches. An empty map therefore matches nothing.
		QFilter orgWarehouseFilters = new QFilter("1", "=", 2);
		for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
			QFilter orgf = new QFilter("org.id", "=", entry.getKey());
			QFilter orgWarehousef = new QFilter("warehouse.id", "in", entry.getValue().toArray());
			orgWarehousef.and(orgf);
			orgWarehouseFilters.or(orgWarehousef);
		}
		return orgWarehouseFilters;
	}

	/**
	 * Returns the primary key of a DynamicObject cast to Long, or passes a Long through; null,
	 * including a null field value, gives null. The cast assumes the key is a Long.
	 */
	private Long getPkId(Object obj) {
		if (obj instanceof DynamicObject) {
			return (Long) ((DynamicObject) obj).getPkValue();
		}
		if (obj instanceof Long) {
			return (Long) obj;
		}
		return null;
	}
}
