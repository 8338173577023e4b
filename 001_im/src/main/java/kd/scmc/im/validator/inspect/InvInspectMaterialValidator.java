/*
 * Rejects inventory bills whose detail rows carry materials that cannot be inspected, adding one
 * error per offending row with its 1-based row number. When the inter-system call parameter KC0003
 * is enabled, checkMaterial has checkInspectApi send each row's material, inspection organisation
 * and business type to the inspection API in batches, and treats the row indexes returned as
 * inspectable. Otherwise it reads the enableinspect flag on the material's master record. Bills
 * without a business type are skipped.
 */
package kd.scmc.im.validator.inspect;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 
 * @Description:
 *                    物料明细中的物料必须为可质检物料。
 *                    注意：系统调用参数：KC0003开启时,省略判断质检物料是否启用 , 按照质检API函数接口判定物料是否质检
 */
public class InvInspectMaterialValidator extends AbstractValidator{

	/**
	 * Upper bound on entries sent per inspection API call; for example, 25000 qualifying rows go
	 * out as three calls of 10000, 10000 and 5000.
	 */
	private static final int BATCH_QUERY_SIZE = 10000;

	@Override
	public void validate() {
		for(ExtendedDataEntity dataEntity:this.dataEntities){
			checkMaterial(dataEntity);
		}	
	}

	/**
	 * @Description: 校验是否质检物料
	 * @param entity
	 */
	private void checkMaterial(ExtendedDataEntity entity) {
		DynamicObject invBill = entity.getDataEntity();
		DynamicObject bizType = invBill.getDynamicObject("biztype");
		// Without a business type neither branch runs and the bill passes unchecked.
		if (bizType==null) return;
		Set<Object> inspectIndexs=new HashSet<>();
		DynamicObjectCollection billEntry = invBill.getDynamicObjectCollection("billentry");
		if (SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003")) {
			checkInspectApi(billEntry,bizType,inspectIndexs);
			for (int i=0;i<billEntry.size();i++) {
				DynamicObject material = billEntry.get(i).getDynamicObject("material");
				if (material==null) continue;
				// Rows with a material but no inspection organisation are never sent to the API,
				// so their index is absent and they are reported here as not inspectable. The
				// index is looked up in its string form.
				if (!inspectIndexs.contains(""+i)) {
					String tip=ResManager.loadKDString("物料明细第{0}行：该行物料不可质检，请检查物料质检信息。", "InvInspectMaterialValidator_1", "scmc-im-opplugin", (i+1));
					this.addErrorMessage(entity,tip);
					continue;
				}
			}
		}else {
			for (int i=0;i<billEntry.size();i++) {
				DynamicObject material = billEntry.get(i).getDynamicObject("material");
				if (material==null) continue;
				// In this branch the result rests only on the master material's enableinspect
				// flag; inspection organisation and business type play no part.
				boolean enableInspect = material.getDynamicObject("masterid").getBoolean("enableinspect");
				if (!enableInspect) {
					String tip=ResManager.loadKDString("物料明细第{0}行：该行物料不是可质检物料。", "InvInspectMaterialValidator_2", "scmc-im-opplugin", (i+1));
					this.addErrorMessage(entity,tip);
					continue;
				}
			}
		}
	}

	/**
	 * @Description: 通过质检API判定
	 */
	private void checkInspectApi(DynamicObjectCollection billEntry, DynamicObject bizType, Set<Object> inspectIndexs) {
		List<Map<String,Object>> params=new ArrayList<>();
		// Resolved once per bill from the business type number and sent with every row.
		Long bizTypeId = InspectionHelper.getBizTypeId(bizType.getString("number"));
		for (int i = 0;i<billEntry.size();i++) {
			DynamicObject material = billEntry.get(i).getDynamicObject("material");
			DynamicObject inspOrg = billEntry.get(i).getDynamicObject("insporg");
			if (material==null||inspOrg==null) continue;
			Map<String,Object> paramMap=new HashMap<>();
			//标记分录行下标
			paramMap.put("id", i);
			paramMap.put("materialId", material.getDynamicObject("masterid").getPkValue());
			paramMap.put("inspectOrgId", inspOrg.getPkValue());
			paramMap.put("bizType", bizTypeId);
			params.add(paramMap);
		}
		// Partitioning keeps each call within BATCH_QUERY_SIZE. Results from all batches are
		// merged into the caller's set, which this method fills rather than returns.
		List<List<Map<String, Object>>> partition = Lists.partition(params, BATCH_QUERY_SIZE);
		for(List<Map<String, Object>> list : partition){
			inspectIndexs.addAll(InspectionHelper.calInspectForApi(list));
		}
	}
}
