/*
 * Checks inventory adjustment bills before submit and reports errors per bill rather than stopping
 * at the first one. Each bill needs a business type. It then passes a shared rule that its after
 * rows keep the before row's keeper and owner fields. A type-specific rule follows, chosen by
 * comparing the type id with AdjustBillConst ids. Every rule walks the billentry rows and their
 * nested afterentity rows, comparing fields through AdjustBillSubmitHelper and, for quantities,
 * summing base quantities; the serial-number rule alone reads stored data, querying
 * sbs_billsnrelation by entity key and bill id.
 */
package kd.scmc.im.validator.adjustbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.AdjustBillSubmitHelper;
import kd.scmc.im.consts.AdjustBillConst;
import kd.scmc.im.utils.IMStringUtils;

public class AdjustBillSubmitValidator extends AbstractValidator {

	/**
	 * For each bill, reports a missing business type and skips the rest; otherwise runs the shared
	 * rule first and then at most one type-specific rule. A type id matching none of the six
	 * constants gets only the shared rule. Messages are only added, so one bill can collect errors
	 * from both rules.
	 */
	@Override
	public void validate() {
		//1、转换类型校验
		for (ExtendedDataEntity entity : this.dataEntities) {
			
			DynamicObject dataEntity = entity.getDataEntity();
			DynamicObject bizType = dataEntity.getDynamicObject("biztype");
			if (bizType == null) {
				addMessage(entity,
						ResManager.loadKDString("业务类型为空", "AdjustBillSubmitValidator_0",
								"scmc-im-opplugin", new Object[0]),
						ErrorLevel.Error);
				// Without a type none of the row rules run, since the dispatch below needs the
				// type's primary key.
				continue;
			}
			conmmonValidate(entity);
			// The cast requires the primary key to be a Long; equals on the constants then
			// compares boxed values.
			Long bizTypeId = (Long) bizType.getPkValue();
			//物料转换
			if (AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
				validateByMaterialAdjust(entity);
			}
			//批次转换
			else if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)) {
				validateByLotAdjust(entity);
			}
			//库存状态转换
			else if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)) {
				validateByStatusAdjust(entity);
			}
			//序列号状态转换
			else if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)) {
				validateBySnAdjust(entity);
			}
			//计量单位转换
			else if (AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
				validateByUnitAdjust(entity);
			}
			//检验状态转换
			else if (AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
				validateByInspectAdjust(entity);
			}
		}
	}

	/**
	 * @description 检验转换
	 * @param entity
	 */
	private void validateByInspectAdjust(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		// Row numbers in messages are i + 1, so the first billentry row is reported as 1.
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			// More than one after row is an error; no after row passes without a message; exactly
			// one after row must show a change in at least one of the six listed dimensions.
			if (afterEntrys.size()>1) {
				addMessage(entity,
						IMStringUtils.append(
								ResManager.loadKDString(
										"非检验转换，物料转换转换前行号为",
										"AdjustBillSubmitValidator_13", "scmc-im-opplugin",new Object[0]),
								i + 1, ResManager.loadKDString(
										"的分录，转换后分录不允许有多条。",
										"AdjustBillSubmitValidator_7", "scmc-im-opplugin", new Object[0])),
						ErrorLevel.Error);
			}
			else if(!afterEntrys.isEmpty()) {
				DynamicObject afterEntry = afterEntrys.get(0);
				boolean hasChange=AdjustBillSubmitHelper.hasChange(entry, afterEntry,new String[] {
	    				"lotnumber","producedate","expirydate","warehouse","location","invstatus"
					});
				// The error is raised when hasChange is false over all six fields, so changing any
				// one of them is enough to pass.
				if(!hasChange) {
					addMessage(entity,
            				IMStringUtils.append(
            						ResManager.loadKDString(
											"转换后行号为", 
											"AdjustBillSubmitValidator_14", "scmc-im-opplugin",new Object[0]),
            							i + 1,ResManager.loadKDString(
    									"的所有维度与转换前全部相同，请修改。",
    									"AdjustBillSubmitValidator_15", "scmc-im-opplugin",new Object[0])),
            					ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * @description 公共规则校验
	 * @param entity
	 * 	出库货主类型、出库货主、出库保管者类型、出库保管者不能有转换
	 */
	private void conmmonValidate(ExtendedDataEntity entity){
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		// A bill without rows has nothing to compare, so the shared rule returns without a
		// message.
		if(entrys==null || entrys.size()==0){
			return;
		}
		//出库货主类型、出库货主、出库保管者类型、出库保管者不能有转换
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			if(afterEntrys==null || afterEntrys.size()==0){
				continue;
			}
			// Every after row is checked, and each one for which hasChange reports a keeper or
			// owner difference adds its own message, so a row with two such after rows reports
			// twice.
			for (int j = 0; j < afterEntrys.size(); j++) {
				DynamicObject afterEntry = afterEntrys.get(j	);
				boolean hasChange=AdjustBillSubmitHelper.hasChange(entry, afterEntry,new String[] {
	    				"keepertype","keeper","ownertype","owner"
					});
	    		if(hasChange) {
	    			addMessage(entity,
	    					IMStringUtils.append(
	    							ResManager.loadKDString("转换前行号为", 
	    									"AdjustBillSubmitValidator_2", "scmc-im-opplugin", new Object[0]),
	    							i + 1,ResManager.loadKDString(
	    									"的分录与转换后分录中的出库库存类型、出库库存状态、出库货主类型"+"\t"+
	    									"出库货主、出库保管者类型、出库保管者存在不一致",
	    									"AdjustBillSubmitValidator_4", "scmc-im-opplugin", new Object[0])),
	            			ErrorLevel.Error);
	    		}
			}
		}
	}
	
	/**
	 * @description 物料转换校验
	 * @param entity
	 * 	物料不能一样
	 */
	private void validateByMaterialAdjust(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		// Each after row whose material1 the helper matches with the before row's material gets
		// its own error, so one row may produce several messages.
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);		//转换前分录
			DynamicObject material = entry.getDynamicObject("material");
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			for (int j = 0; j < afterEntrys.size(); j++) {
				DynamicObject afterEntry = afterEntrys.get(j);
				DynamicObject subMaterial = afterEntry.getDynamicObject("material1");
				if(AdjustBillSubmitHelper.compareTo(material, subMaterial)) {
					addMessage(entity,
							IMStringUtils.append(
									ResManager.loadKDString(
											"转换前行号为",
											"AdjustBillSubmitValidator_2", "scmc-im-opplugin",new Object[0]),
									i + 1,ResManager.loadKDString(
											"的分录与转换后分录中的物料存在一致，请修改为不一致",
											"AdjustBillSubmitValidator_5", "scmc-im-opplugin",new Object[0])),
							ErrorLevel.Error);
				}
			}
		}
	}
	
	/**
	 * @description 库存状态转换校验
	 * @param entity
	 */
	private void validateByStatusAdjust(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			// Status conversion allows at most one after row; with zero after rows the loop below
			// does not run and no error is raised.
			if(afterEntrys.size()>1) {
				//非批次转换，物料转换转换前行号为
				//的分录，转换后分录不允许有多条。
				addMessage(entity,
						IMStringUtils.append(
								ResManager.loadKDString(
										"非批次转换，物料转换转换前行号为",
										"AdjustBillSubmitValidator_6", "scmc-im-opplugin",new Object[0]),
								i + 1, ResManager.loadKDString(
										"的分录，转换后分录不允许有多条。",
										"AdjustBillSubmitValidator_7", "scmc-im-opplugin", new Object[0])),
						ErrorLevel.Error);
			}
			else {
				for (int j = 0; j < afterEntrys.size(); j++) {
					DynamicObject afterEntry = afterEntrys.get(j);
					boolean hasChange=AdjustBillSubmitHelper.hasChange(entry, afterEntry,new String[] {
		    				"invstatus","invtype"
						});
		    		// The error is raised only when hasChange is false over both invstatus and
		    		// invtype, so a change reported in either field passes.
		    		if(!hasChange) {
		    			addMessage(entity,
		    					IMStringUtils.append(
		    							ResManager.loadKDString("转换前行号为", 
		    									"AdjustBillSubmitValidator_2", "scmc-im-opplugin", new Object[0]),
		    							i + 1,ResManager.loadKDString(
		    									"的分录与转换后分录中的库存状态和库存类型存在一致，请修改为不一致",
		    									"AdjustBillSubmitValidator_8", "scmc-im-opplugin", new Object[0])),
		            			ErrorLevel.Error);
		    		}
				}
			}
		}
	}
	
	/**
	 * @description 批次转换校验
	 * @param entity
	 */
	private void validateByLotAdjust(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			// Several after rows are allowed here; each must show a lot number change, and their
			// base quantities must add up to the before row's baseqty.
			BigDecimal baseQty = entry.getBigDecimal("baseqty");
			BigDecimal totleBaseQty = BigDecimal.ZERO;
			for (int j = 0; j < afterEntrys.size(); j++) {
				DynamicObject afterEntry = afterEntrys.get(j);
				BigDecimal afterBaseQty = afterEntry.getBigDecimal("baseqty1");
				totleBaseQty = totleBaseQty.add(afterBaseQty);
				boolean hasChange=AdjustBillSubmitHelper.hasChange(entry, afterEntry,new String[] {
						"lotnumber"
					});
	    		if(!hasChange) {
	    			addMessage(entity,
	    					IMStringUtils.append(
	    							ResManager.loadKDString("转换前行号为", 
	    									"AdjustBillSubmitValidator_2", "scmc-im-opplugin", new Object[0]),
	    							i + 1,ResManager.loadKDString(
	    									"分录的批号相同，请修改",
	    									"AdjustBillSubmitValidator_9", "scmc-im-opplugin", new Object[0])),
	            			ErrorLevel.Error);
	    		}
			}
			// compareTo ignores scale, so 10 and 10.00 count as equal. Example: before baseqty 10
			// with after rows 4 and 6 totals 10 and passes; 4 and 5 totals 9 and is reported. With
			// no after rows the total stays zero.
			if(totleBaseQty.compareTo(baseQty)!=0) {
				addMessage(entity,
    					IMStringUtils.append(
    							ResManager.loadKDString("转换前行号为", 
    									"AdjustBillSubmitValidator_2", "scmc-im-opplugin", new Object[0]),
    							i + 1,ResManager.loadKDString(
    									"的分录与转换后分录中的物料基本计量单位数量不一致，请修改",
    									"AdjustBillSubmitValidator_10", "scmc-im-opplugin", new Object[0])),
            			ErrorLevel.Error);
			}
			
		}
	}
	
	/**
	 * @description 计量单位转换校验
	 * @param entity
	 */
	private void validateByUnitAdjust(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			// Unit conversion allows at most one after row; more than one gets the count error and
			// skips the unit and quantity checks for that row.
			if (afterEntrys.size()>1) {
				//非批次转换，物料转换转换前行号为
				//的分录，转换后分录不允许有多条。
				addMessage(entity,
						IMStringUtils.append(
								ResManager.loadKDString(
										"非批次转换，物料转换转换前行号为",
										"AdjustBillSubmitValidator_6", "scmc-im-opplugin",new Object[0]),
								i + 1, ResManager.loadKDString(
										"的分录，转换后分录不允许有多条。",
										"AdjustBillSubmitValidator_7", "scmc-im-opplugin", new Object[0])),
						ErrorLevel.Error);
			}
			else {
				// Only reached with zero or one after row, so the total is that row's baseqty1 or
				// zero; with no after row a non-zero baseqty is reported as a mismatch.
				BigDecimal baseQty = entry.getBigDecimal("baseqty");
				BigDecimal totleBaseQty = BigDecimal.ZERO;
				for (int j = 0; j < afterEntrys.size(); j++) {
					DynamicObject afterEntry = afterEntrys.get(j);
					BigDecimal afterBaseQty = afterEntry.getBigDecimal("baseqty1");
					totleBaseQty = totleBaseQty.add(afterBaseQty);
					boolean hasChange=AdjustBillSubmitHelper.hasChange(entry, afterEntry,new String[] {
							"unit"
						});
		    		if(!hasChange) {
		    			addMessage(entity,
		    					IMStringUtils.append(
		    							ResManager.loadKDString("转换前行号为", 
		    									"AdjustBillSubmitValidator_2", "scmc-im-opplugin", new Object[0]),
		    							i + 1,ResManager.loadKDString(
		    									"分录的计量单位相同，请修改",
		    									"AdjustBillSubmitValidator_11", "scmc-im-opplugin", new Object[0])),
		            			ErrorLevel.Error);
		    		}
				}
				if(totleBaseQty.compareTo(baseQty)!=0) {
					addMessage(entity,
	    					IMStringUtils.append(
	    							ResManager.loadKDString("转换前行号为", 
	    									"AdjustBillSubmitValidator_2", "scmc-im-opplugin", new Object[0]),
	    							i + 1,ResManager.loadKDString(
	    									"的分录与转换后分录中的物料基本计量单位数量不一致，请修改",
	    									"AdjustBillSubmitValidator_10", "scmc-im-opplugin", new Object[0])),
	            			ErrorLevel.Error);
				}
			}
		}
	}
	
	/**
	 * @description 序列号状态调整
	 * 	
	 * @param entity
	 */
	private void validateBySnAdjust(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");


		// LinkedHashMap keeps billentry order so the seq counter below matches row positions; each
		// before id maps to the id of its first after row, or to null.
		Map<Long, Long> before2AfterIdMap = new LinkedHashMap<Long, Long>(entrys.size());

		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			// The count error does not stop the row: it still maps to its first after row, so its
			// serial numbers are compared as well.
			if (afterEntrys.size()>1) {
				//非批次转换，物料转换转换前行号为
				//的分录，转换后分录不允许有多条。
				addMessage(entity,
						IMStringUtils.append(
								ResManager.loadKDString(
										"非批次转换，物料转换转换前行号为",
										"AdjustBillSubmitValidator_6", "scmc-im-opplugin",new Object[0]),
								i + 1, ResManager.loadKDString(
										"的分录，转换后分录不允许有多条。",
										"AdjustBillSubmitValidator_7", "scmc-im-opplugin", new Object[0])),
						ErrorLevel.Error);
			}
			if(afterEntrys.isEmpty() || afterEntrys.get(0)==null){
				before2AfterIdMap.put(entry.getLong("id"), null);
				continue;
			}
			Long afterId = afterEntrys.get(0).getLong("id");
			before2AfterIdMap.put(entry.getLong("id"), afterId);
		}
		
		
		String billType = this.getEntityKey();//数据实体key
		Long pkValue = bill.getLong("id");
		// With a zero id no query runs, and the serial check ends after any row-count messages.
		if(pkValue==0){
			return;
		}
		// Relations are looked up by this validator's entity key and the bill id; each result row
		// gives an entry id and one serial number.
		QFilter filter = new QFilter("billtype", "=", billType).and("billid", "=", pkValue);
		DataSet billSNRelations = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
				"sbs_billsnrelation", 
				"entryid,entryentity.snnumber snnumber", 
				filter.toArray(), 
				"");
		Map<Long, Set<String>> snRelationMap = new HashMap<Long, Set<String>>(16);
		for (Row billSNRelation : billSNRelations) {
			Long entryId = billSNRelation.getLong("entryid");//单据明细id
			// An entry id can appear on many result rows, so its numbers are gathered into one
			// set, with duplicates collapsing.
			snRelationMap.putIfAbsent(entryId, new HashSet<String>());
			String snNumber = billSNRelation.getString("snnumber");
			snRelationMap.get(entryId).add(snNumber);
		}
		
		
		// seq is the bill row number: a row with no after entry keeps its place with a null after
		// id, which has no serial numbers and is not compared.
		int seq=1;
		for (Map.Entry<Long, Long> idEntry : before2AfterIdMap.entrySet()) {
			Long beforeId = idEntry.getKey();
			Long afterId = idEntry.getValue();
			Set<String> beforeSnIds = snRelationMap.get(beforeId);
			Set<String> afterSnIds = snRelationMap.get(afterId);
			// Rows with no serial numbers on either side are skipped.
			if(beforeSnIds!=null && afterSnIds!=null){
				afterSnIds.addAll(beforeSnIds);
				// After addAll the after set holds the union of both sides, which is smaller than
				// twice the before count when a number is shared or when the after side holds
				// fewer numbers. Example: before {A, B} and after {B, C} give {A, B, C}, 3 < 4, so
				// the row is reported; after {C, D} gives 4 and passes.
				if(afterSnIds.size()<beforeSnIds.size()*2){
					addErrorMessage(entity,
							ResManager.loadKDString("转换前物料明细第{0}行与对应转换后物料明细的序列号不能相同。",
									"AdjustBillSNSameValidator_0", "scmc-im-opplugin",new Object[] {seq}));
				}
			}
			// seq advances for every map entry, including skipped ones, so it stays equal to the
			// row position.
			seq++;
		}
	}

	
}
