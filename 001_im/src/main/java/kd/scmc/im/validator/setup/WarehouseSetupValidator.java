/*
 * Rejects duplicate rows in the two entry lists of a warehouse setup, the operator entries and the
 * material entries, before save. For each entity, validateUser passes a non-empty operator list to
 * checkSameUser, and then validateMaterial runs. Both group entry seq numbers by the referenced
 * primary key in a HashMap and add one error message for each key found on more than one row,
 * listing those seq numbers. Material entries must also name a material or a material group.
 * Nothing is thrown, so all messages for an entity are collected in one pass.
 */
package kd.scmc.im.validator.setup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 仓库设置校验器
 *
 */
public class WarehouseSetupValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 遍历所有实体数据
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			// 判断业务员分录中业务员是否重复
			validateUser(extendedDataEntity);
			// 判断物料信息分录中物料是否重复
			validateMaterial(extendedDataEntity);
		}
	}

	/**
	 * 校验物料重复性
	 * 
	 * @param extendedDataEntity
	 *            实体
	 */
	private void validateMaterial(ExtendedDataEntity extendedDataEntity) {
		DynamicObject invWare = extendedDataEntity.getDataEntity();
		// 物料分录集合
		DynamicObjectCollection cols = invWare.getDynamicObjectCollection("materialentity");
		if (cols.isEmpty()) {
			return;
		}
		// Materials and material groups are tracked in separate maps, so a material and a group
		// with the same id never count as duplicates of each other. A row with both fields filled
		// is recorded in both maps and is not an error here.
		Map<Long, List<Integer>> matIdAndSeqMap = new HashMap<Long, List<Integer>>(cols.size());
		Map<Long, List<Integer>> matGroIdAndSeqMap = new HashMap<Long, List<Integer>>(cols.size());

		for (DynamicObject col : cols) {
			DynamicObject material = col.getDynamicObject("materialnumber");
			DynamicObject materialGroup = col.getDynamicObject("materialgrpnumber");
			// The seq value is the row number the messages report back to the user.
			int seq = col.getInt("seq");
			if (material == null && materialGroup == null) {
				// 物料编码，物料分类编码不能同时为空
				this.addMessage(extendedDataEntity, ResManager.loadKDString("物料编码、物料分类编码不可同时为空。",
						"WarehouseSetupValidator_0", "scmc-im-opplugin", new Object[0]), ErrorLevel.Error);
				// The break stops scanning at the first row with neither field, so at most one
				// such message is added per entity. The duplicate reports below still run on the
				// rows collected before it.
				break;
			}

			if (material != null) {
				Long materialId = (Long) material.getPkValue();
				List<Integer> seqs = matIdAndSeqMap.get(materialId);
				if (seqs == null) {
					seqs = new ArrayList<Integer>(16);
					matIdAndSeqMap.put(materialId, seqs);
				}
				seqs.add(seq);
			}

			if (materialGroup != null) {
				Long matgroupId = (Long) materialGroup.getPkValue();
				List<Integer> seqs = matGroIdAndSeqMap.get(matgroupId);
				if (seqs == null) {
					seqs = new ArrayList<Integer>(16);
					matGroIdAndSeqMap.put(matgroupId, seqs);
				}
				seqs.add(seq);
			}
		}

		// Example: rows 1 and 3 both reference material M, so the map holds M → [1, 3], and one
		// message is built from the prefix, that list and the suffix. Because HashMap iteration
		// order is not fixed, several duplicate messages come out in no set order.
		for (List<Integer> seqs : matIdAndSeqMap.values()) {
			if (seqs.size() > 1) {
				this.addMessage(extendedDataEntity,
						IMStringUtils
								.append(ResManager.loadKDString("物料设置：第 ", "WarehouseSetupValidator_3",
										"scmc-im-opplugin", new Object[0]), seqs,
										ResManager.loadKDString(" 行物料编码重复；", "WarehouseSetupValidator_4",
												"scmc-im-opplugin", new Object[0])),
						ErrorLevel.Error);
			}
		}

		for (List<Integer> seqs : matGroIdAndSeqMap.values()) {
			if (seqs.size() > 1) {
				this.addMessage(extendedDataEntity,
						IMStringUtils
								.append(ResManager.loadKDString("物料设置：第 ", "WarehouseSetupValidator_3",
										"scmc-im-opplugin", new Object[0]), seqs,
										ResManager.loadKDString(" 行物料分类编码重复；", "WarehouseSetupValidator_5",
												"scmc-im-opplugin", new Object[0])),
						ErrorLevel.Error);
			}
		}
	}

	/**
	 * 校验业务员重复性
	 * 
	 * @param extendedDataEntity
	 *            实体
	 */
	private void validateUser(ExtendedDataEntity extendedDataEntity) {
		// 如业务员分录没有值 无需校验
		DynamicObject invWare = extendedDataEntity.getDataEntity();
		DynamicObjectCollection uCol = invWare.getDynamicObjectCollection("operatorentity");
		if (uCol.size() != 0) {
			checkSameUser(uCol, extendedDataEntity);
		}
	}

	/**
	 * 业务员分录检查
	 * 
	 * @param cols
	 *            业务员集合
	 * @param entity
	 *            实体
	 */
	private void checkSameUser(DynamicObjectCollection cols, ExtendedDataEntity entity) {

		if (cols.isEmpty()) {
			return;
		}

		Map<Long, List<Integer>> OpeIdAndSeqMap = new HashMap<Long, List<Integer>>(cols.size());

		for (DynamicObject entry : cols) {
			DynamicObject operator = entry.getDynamicObject("operatoruser");
			// Rows without an operator are skipped, so blank rows never count as duplicates of
			// each other.
			if (operator == null) {
				continue;
			}
			Object pkValue = operator.getPkValue();
			List<Integer> seqs = OpeIdAndSeqMap.get(pkValue);
			if (seqs == null) {
				seqs = new ArrayList<Integer>(16);
				// The lookup above uses the raw primary key, while the put casts it to Long to
				// match the map's key type.
				OpeIdAndSeqMap.put((Long) pkValue, seqs);
			}
			seqs.add(entry.getInt("seq"));
		}

		for (List<Integer> seqs : OpeIdAndSeqMap.values()) {
			// A key seen on a single row passes; each key on two or more rows yields one message
			// naming all of its rows.
			if (seqs.size() > 1) {
				this.addMessage(entity,
						IMStringUtils
								.append(ResManager.loadKDString("业务员设置：第 ", "WarehouseSetupValidator_1",
										"scmc-im-opplugin", new Object[0]), seqs,
										ResManager.loadKDString(" 行业务员重复；", "WarehouseSetupValidator_2",
												"scmc-im-opplugin", new Object[0])),
						ErrorLevel.Error);
			}
		}
	}
}
