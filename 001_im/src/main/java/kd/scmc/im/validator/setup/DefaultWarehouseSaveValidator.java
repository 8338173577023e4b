/*
 * Checks default-warehouse setup records before save. Each entity must name exactly one of a
 * material or a material group, and its default warehouse must appear among the warehouse setups
 * found for its organization. Any default location must belong to that warehouse, and the
 * warehouse must have location management enabled. The three checks run in that order for every
 * entity, each reporting through addMessage at error level without stopping the others. Location
 * ids are cached per warehouse in an instance map, so a batch that repeats a warehouse queries its
 * locations once.
 */
package kd.scmc.im.validator.setup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.WarehouseHelper;

/**
 * 默认仓库维护保存检查器
 *
 */
public class DefaultWarehouseSaveValidator extends AbstractValidator {

	private static final String SCMC_IM_OPPLUGIN = "scmc-im-opplugin";
	/**
	 * Maps a warehouse primary key to the set of its location ids. It is filled on first use in
	 * validateLocation and kept for the life of this validator instance, so it is shared across
	 * all entities and across later validate calls.
	 */
	private Map<Object, Set<Object>> entryLocation = new HashMap<>();

	@Override
	public void validate() {
		// The try-with-resources closes the trace span even if a check throws.
		try (TraceSpan tracespan = Tracer.create("DefaultWarehouseSaveValidator", "validate");) {
			// 遍历所有实体数据
			for (ExtendedDataEntity extendedDataEntity : dataEntities) {
				// 物料/物料分类检查
				validateMaterial(extendedDataEntity);
				// 检查默认仓库是否在仓库范围内
				validateWarehouse(extendedDataEntity);
				// 检查默认仓位
				validateLocation(extendedDataEntity);
			}
		}
	}

	/**
	 * 
	 * 检查默认仓库是否在仓库范围内
	 * 
	 * @param extendedDataEntity
	 */
	private void validateWarehouse(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dym = extendedDataEntity.getDataEntity();
		// 获取组织id
		Object orgId = dym.getDynamicObject("org").get("id");
		// The helper takes a collection, so the single bill is wrapped in a one-element collection
		// before the lookup.
		DynamicObjectCollection col = new DynamicObjectCollection();
		col.add(dym);
		// 获取所有仓库设置默认仓库
		Map<Long, DynamicObject> whSetupMap = WarehouseHelper.getAllWarehouseSetup((Long) orgId, col, "defaultwarehouse");
		// 获取默认仓库
		DynamicObject wh = dym.getDynamicObject("defaultwarehouse");
		// The setup lookup above runs even when no default warehouse is set; an empty default
		// warehouse is accepted here.
		if(wh == null){
		    return ;
		}
		// The returned map is keyed by warehouse id, so the check passes only if the default
		// warehouse's primary key is one of its keys.
		boolean result = whSetupMap.containsKey(wh.getPkValue());
		if (!result) {
			// 默认仓库不在仓库设置中,则报错：默认仓库不在仓库设置中。
			this.addMessage(extendedDataEntity, ResManager.loadKDString("默认仓库不在仓库设置中。",
					"DefaultWarehouseSaveValidator_2", SCMC_IM_OPPLUGIN), ErrorLevel.Error);
		}
	}

	/**
	 * 
	 * 自定义物料检查
	 * 
	 * @param extendedDataEntity
	 */
	private void validateMaterial(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dym = extendedDataEntity.getDataEntity();
		DynamicObject materiel = dym.getDynamicObject("materialnumber");
		DynamicObject materielGrp = dym.getDynamicObject("materialgrpnumber");
		// Exactly one of the two must be filled: both empty or both filled each produce one error
		// and end the check.
		if (null == materiel && null == materielGrp) {
			// 物料、物料分类不可同时为空。
			this.addMessage(extendedDataEntity, ResManager.loadKDString("物料、物料分类不可同时为空。",
					"DefaultWarehouseSaveValidator_0", SCMC_IM_OPPLUGIN), ErrorLevel.Error);
			return;
		}
		if (null != materiel && null != materielGrp) {
			// 物料、物料分类不可同时存在。
			this.addMessage(extendedDataEntity, ResManager.loadKDString("物料、物料分类不可同时存在。",
					"DefaultWarehouseSaveValidator_1", SCMC_IM_OPPLUGIN), ErrorLevel.Error);
			return;
		}

	}

	/**
	 * 
	 * 是否启用仓位管理
	 * 
	 * @param extendedDataEntity
	 */
	private void validateLocation(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dym = extendedDataEntity.getDataEntity();
		DynamicObject warehouse = dym.getDynamicObject("defaultwarehouse");
		// Without a default warehouse there is nothing to check the location against, so the
		// entity passes this check.
		if(null == warehouse){
			return;
		}
		String warehouseNum = warehouse.getString("number");
		boolean isopenlocation = warehouse.getBoolean("isopenlocation");
		DynamicObject defaultLocation = dym.getDynamicObject("defaultlocation");
		// A missing default location is allowed even when the warehouse uses location management.
		if(null != defaultLocation){
			// 如果仓库未启用仓位管理，返回报错
			if(!isopenlocation){
				this.addMessage(extendedDataEntity,
						ResManager.loadKDString("默认仓库{0}未启用仓位管理，请检查后重新引入。",
								"DefaultWarehouseSaveValidator_3", SCMC_IM_OPPLUGIN, warehouseNum),ErrorLevel.Error );
				// Returning here skips the location lookup, so a warehouse without location
				// management yields only this one error.
				return;
			}
			// 如果仓位不在仓库中，返回报错
			Object whId = warehouse.getPkValue();
			// Example: two entities both default to warehouse W. The first call loads W's location
			// ids through WarehouseHelper.getLocationIds and stores them as a set, and the second
			// reads that cached set without querying again.
			if(!entryLocation.containsKey(whId)){
				List<Long> locationIdList = WarehouseHelper.getLocationIds(whId);
				Set<Object> locationIds = new HashSet<>(locationIdList);
				entryLocation.put(whId, locationIds);
			}
			Object checkLocationId = defaultLocation.getPkValue();
			Set<Object> locationIds = entryLocation.get(whId);
			if(!locationIds.contains(checkLocationId)){
				this.addMessage(extendedDataEntity,
						ResManager.loadKDString("默认仓位不在默认仓库下。",
								"DefaultWarehouseSaveValidator_4", SCMC_IM_OPPLUGIN),ErrorLevel.Error );
			}
		}
	}
}
