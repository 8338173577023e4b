/*
 * Validates inventory bills created by import, in two passes over one validation batch. validate()
 * keeps only bills whose billcretype is "1". It checks each bill's comment map and its entries
 * through checkBillEntryBasic, which may blank lot numbers and shelf-life dates or derive missing
 * dates. From the bills that pass, it gathers org ids, bill-type/business-type keys, material base
 * units, auxiliary-property materials and the bills of each invscheme. These feed
 * ImptDataSourceHelper lookups made once per batch, and checkImptDataDetails then checks the
 * surviving bills entry by entry against that data, reporting each failure on its bill through
 * addErrorMessage.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.impt.ImptDataSourceHelper;
import kd.scmc.im.business.helper.impt.ImptValidateHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * 
 * Description 库存导入请求校验，分表体校验<br>
 *
 */
public class InvBillImptDetailsValidator extends AbstractValidator {
	/**
	 * Bills with any other billcretype value are skipped by validate() and get no import checks at
	 * all.
	 */
	private static final String BILLCRETYPE_IMPORT = "1";			//初始化方式为1：导入

	@SuppressWarnings("unchecked")
	@Override
	public void validate() {
		// try-with-resources closes the span on every exit, including the early return when no
		// bill passes the first pass.
		try (TraceSpan span = Tracer
				.create(InvBillImptDetailsValidator.class.getSimpleName(), "validate")) {
			// The bill type is read from the first entity only, so the batch must hold at least
			// one entity and all its bills are treated as this type; checkImptDataDetails relies
			// on the same reading.
			String billType = getDataEntities()[0].getDataEntity().getDataEntityType().getName();
			// Only bills collected here reach the second pass, so a bill that fails any first-pass
			// check gets no detail checks.
			List<ExtendedDataEntity> imptDataEntities = new ArrayList<>(); // 用于记录实际通过校验的导入数据
			Set<Long> orgIds = new HashSet<>(1);
			Set<String> billBizTypeKeys = new HashSet<>(); // 单据类型+业务类型，拼接成字符串
			Map<Long, Long> materialToBaseUnit = new HashMap<>(16); // 物料id:物料基本单位id
			Set<Long> useAuxtyMaterials = new HashSet<Long>();
			// Invscheme id to the ids of bills using it, passed to getBillToTransceiver to learn
			// each bill's receiving/sending side.
			Map<Long, List<Long>> invschemeToBills = new HashMap<Long, List<Long>>();
			Boolean isCkSuccess = Boolean.TRUE;
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();
				billObj.getDynamicObject("billtype");

				String billCreType = billObj.getString("billcretype");
				if (!BILLCRETYPE_IMPORT.equals(billCreType)) {
					continue;
				}
				
				DynamicObject bizType = billObj.getDynamicObject("biztype");
				Map<String, String> commentData = (Map<String, String>) billObj.get("comment");

				// 数据包校验
				GeneralValResultInfo checkCommRes = ImptValidateHelper.checkComment(commentData);
				// On failure the bill gets the helper's message and is skipped before any of its
				// data is merged into the batch collections.
				isCkSuccess = checkCommRes.getIsVaild();
				if(!isCkSuccess) {
					String errMsg = checkCommRes.getValResult();
					addErrorMessage(dataEntity, errMsg);
					continue;
				}
				
				DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
				// checkBillEntryBasic adds its own error message on failure, so only the skip is
				// needed here.
				Map<String, Object> checkEntryResult = checkBillEntryBasic(dataEntity, billEntrys);
				boolean isSuccess = (boolean) checkEntryResult.get("isSuccess");
				if (!isSuccess) {
					continue;
				}

				Map<Long, Long> materialToBUnit = (Map<Long, Long>) checkEntryResult.get("materialToBaseUnit");
				Set<Long> useAuxtMaterials = (Set<Long>) checkEntryResult.get("useAuxptyMaterials");
				// Merged across bills; when two bills carry the same material id, the later bill's
				// base unit replaces the earlier one.
				materialToBaseUnit.putAll(materialToBUnit);
				useAuxtyMaterials.addAll(useAuxtMaterials);

				DynamicObject invscheme = billObj.getDynamicObject("invscheme");
				Long billId = billObj.getLong("id");
				if(invscheme != null) {
					Long invschemeId = invscheme.getLong("id");
					// The list for an invscheme is created on its first bill, so every later bill
					// with that invscheme is appended to the same list.
					if(!invschemeToBills.containsKey(invschemeId)) {
						invschemeToBills.put(invschemeId, new ArrayList<>());
					}
					invschemeToBills.get(invschemeId).add(billId);
				}

				if (bizType != null) {
					Long bizTypeId = bizType.getLong("id");
					// For a bill type of im_purinbill and business type id 123 the key is
					// "im_purinbill.123"; bills without a business type add no key here, while
					// checkImptDataDetails builds "im_purinbill.0" for them.
					String billBizTypeKey = billType + '.' + bizTypeId;
					billBizTypeKeys.add(billBizTypeKey);
				}

				DynamicObject org = billObj.getDynamicObject("org");
				// A bill without an org is filed under org id 0 so the org lookups still receive a
				// key.
				Long orgId = org == null ? 0L : org.getLong("id");
				orgIds.add(orgId);
				imptDataEntities.add(dataEntity);
			}
			// When no bill survives, the batch lookups are not run at all.
			if (imptDataEntities.isEmpty()) {
				return;
			}
			// The map from bill id to transceiver code is later read per bill and drives which
			// side checkByTransceiver checks.
			Map<Long, String> billToTransceiver = ImptDataSourceHelper.getBillToTransceiver(invschemeToBills);
			// 执行库存实际导入校验
			checkImptDataDetails(orgIds, imptDataEntities, materialToBaseUnit, useAuxtyMaterials, billBizTypeKeys, billToTransceiver);
		}
	}

	/**
	 * Walks the bill's entries, skipping entries with no matched material, and stops at the first
	 * entry that fails. The result map always holds isSuccess, materialToBaseUnit and
	 * useAuxptyMaterials; on failure both collections are empty, so validate() merges nothing from
	 * that bill. Entries processed before a failure may already have had their lot number or dates
	 * cleared or derived.
	 */
	protected Map<String, Object> checkBillEntryBasic(ExtendedDataEntity dataEntity, DynamicObjectCollection billEntrys) {
	    
		Map<String, Object> checkEntryResult = new HashMap<String, Object>(16);

		Map<Long, Long> materialToBaseUnit = new HashMap<>(16);
		Set<Long> useAuxptyMaterials = new HashSet<Long>(16);
		for (DynamicObject entryObj : billEntrys) {
			DynamicObject materialStategy = entryObj.getDynamicObject("material");
			if (materialStategy == null) {
				// 匹配不到物料不做后续处理
				continue;
			}
			// Number, id, the auxiliary-property flag and the base unit are all read from the
			// master material record.
			DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
			String materialNum = materialObj.getString("number");
			Long materialId = materialObj.getLong("id");

			boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
			if (isuseauxpty) {
				DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
				if (auxpty == null) {
					// One entry with an auxiliary-property material but no value fails the whole
					// bill.
					String errMsg = String.format(
							ResManager.loadKDString("编码为%s的物料启用了辅助属性，请填写辅助属性值。",
									"InvBillImptValidateCkAuxptyErr", "scmc-im-opplugin", new Object[0]),
							materialNum);
					addErrorMessage(dataEntity, errMsg);
					checkEntryResult.put("isSuccess", Boolean.FALSE);
					checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
					checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
					return checkEntryResult;
				}
				// Only materials with auxiliary properties are collected; their property setup is
				// looked up later in getMaterialToAuxptys.
				useAuxptyMaterials.add(materialId);
			}

			// 不启用批次时，不校验批号，并清空批号
			if (ImptValidateHelper.isEnableLot(materialStategy)) {
				String lotnmuber = (String) entryObj.get("lotnumber");
				// A 51-character lot number fails, 50 characters pass, and a null or empty lot
				// number is not checked.
				if (!StringUtils.isEmpty(lotnmuber) && lotnmuber.length() > 50) {
					String errMsg = String
							.format(ResManager.loadKDString("批号不能超过50个字符。", "InvBillImptValidateCkLotNumLenErr",
									"scmc-im-opplugin", new Object[0]));
					addErrorMessage(dataEntity, errMsg);
					checkEntryResult.put("isSuccess", Boolean.FALSE);
					checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
					checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
					return checkEntryResult;
				}
			} else {
				// For materials without lot control, any imported lot number is silently blanked
				// instead of rejected.
				entryObj.set("lotnumber", "");
			}

			// 【保质期管理】=否时，不校验生产日期和保质期，并清空生产日期和到期日期
			if (ImptValidateHelper.isEnableShelflifeMgr(materialStategy)) {
				// shelflifeHandle returns an empty map on success, and checkEntryResult is still
				// empty at this point, so a non-empty map after putAll can only be
				// shelflifeHandle's failure result.
				checkEntryResult.putAll(shelflifeHandle(dataEntity, entryObj, materialStategy));
                if (!checkEntryResult.isEmpty()) {
                    return checkEntryResult;
                }
			} else {
				// Without shelf-life management both date fields are blanked, matching the
				// lot-number handling above.
				entryObj.set("producedate", "");
				entryObj.set("expirydate", "");
			}

			// Only entries that passed every check above record a base unit; a repeated material
			// keeps the last entry's value.
			Long baseUnitId = materialObj.getLong("baseunit.id");
			materialToBaseUnit.put(materialId, baseUnitId);
		}
		checkEntryResult.put("isSuccess", Boolean.TRUE);
		checkEntryResult.put("materialToBaseUnit", materialToBaseUnit);
		checkEntryResult.put("useAuxptyMaterials", useAuxptyMaterials);
		return checkEntryResult;
	}

	/**
	 * 校验仓库
	 */
	protected boolean checkWarehouse(ExtendedDataEntity dataEntity, DynamicObject entryObj, Set<Long> warehouseIds,
			DynamicObject warehouse, DynamicObject org) {
		// A null warehouse passes, so optional warehouse fields such as an absent in-warehouse
		// never fail here.
		if (warehouse == null) {
			return true;
		}
		Long warehouseId = warehouse.getLong("id");
		String warehouseNum = warehouse.getString("number");

		// A warehouse must be enabled and have status "C"; the error message asks the user to
		// check whether the warehouse has been audited.
		if (!warehouse.getBoolean("enable") || !("C".equals(warehouse.getString("status")))) {
			String errMsg = String.format(ResManager.loadKDString("编码为%s的仓库不可用，请检查仓库是否已审核。", "InvBillImptValidateCkWhNotEnableErr",
					"scmc-im-opplugin", new Object[0]), warehouseNum);
			addErrorMessage(dataEntity, errMsg);
			return false;
		}
		String billKey = dataEntity.getDataEntity().getDataEntityType().getName();
		// Only purchase-in and sales-out bills can skip the initialization check, and only when
		// their isinitbill flag is true.
		boolean isInitBill = "im_purinbill".equals(billKey) || "im_saloutbill".equals(billKey);
		// 期初单据不校验仓库是否已初始化
		if(isInitBill) {
			isInitBill = dataEntity.getDataEntity().getBoolean("isinitbill");
		}
		
		// A null or empty warehouse set fails every non-initial bill; for example, warehouse 7
		// against set {5, 6} fails, and the message names the org number, which is null when org
		// is null.
		boolean checkWarehouse = warehouseIds == null || warehouseIds.isEmpty()
				|| !warehouseIds.contains(warehouseId);
		if (checkWarehouse && !isInitBill) {
			String orgNum = org == null ? null : org.getString("number");
			String errMsg = String.format(ResManager.loadKDString("编码为%1s的仓库不是库存组织%2s下已初始化的仓库。", "InvBillImptValidateCkWhNotInitedErr",
					"scmc-im-opplugin", new Object[0]), warehouseNum, orgNum);
			addErrorMessage(dataEntity, errMsg);
			return false;
		}
		return true;
	}

	/**
	 * Transceiver "0" checks the receiving fields (invtype, invstatus, owner); "1" checks the
	 * sending fields (outinvtype, outinvstatus, outowner); any other value, null included, checks
	 * both sides. Each side runs type, status, then owner, and the first failure adds its message
	 * and returns false.
	 */
	protected boolean checkByTransceiver(ExtendedDataEntity dataEntity, DynamicObject entryObj, List<Object> accountOwners,
			String transceiver, String billType) {
		DynamicObject billObj = dataEntity.getDataEntity();

		DynamicObject invType = entryObj.getDynamicObject("invtype");
		DynamicObject invStatus = entryObj.getDynamicObject("invstatus");
		String ownerType = entryObj.getString("ownertype");
		DynamicObject owner = entryObj.getDynamicObject("owner");

		DynamicObject outInvType = entryObj.getDynamicObject("outinvtype");
		DynamicObject outInvStatus = entryObj.getDynamicObject("outinvstatus");
		String outOwnerType = entryObj.getString("outownertype");
		DynamicObject outOwner = entryObj.getDynamicObject("outowner");

		DynamicObject org = billObj.getDynamicObject("org");
		// The requesting org is passed to checkOwner only for purchase-in bills; for every other
		// bill type it is null.
		DynamicObject reqOrg = null;
		if ("im_purinbill".equals(billType)) {
			reqOrg = entryObj.getDynamicObject("entryreqorg");
		}

		Boolean isCkSuccess = Boolean.TRUE;
		// "0".equals(null) is false, so a bill with no transceiver entry falls to the both-sides
		// branch.
		if ("0".equals(transceiver)) {
			// 收货方校验
			GeneralValResultInfo ckInvTypeRes = ImptValidateHelper.checkInvType(invType);
			isCkSuccess = ckInvTypeRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckInvTypeRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
			
			GeneralValResultInfo ckInvStatusRes = ImptValidateHelper.checkInvStatus(invStatus);
			isCkSuccess = ckInvStatusRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckInvStatusRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
			
			GeneralValResultInfo ckOwnerResult = ImptValidateHelper.checkOwner(billObj, ownerType, owner, reqOrg, org, accountOwners, billType);
			isCkSuccess = ckOwnerResult.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckOwnerResult.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
		} else if ("1".equals(transceiver)) {
			// 发货方校验
			GeneralValResultInfo ckOutInvTypeRes = ImptValidateHelper.checkInvType(outInvType);
			isCkSuccess = ckOutInvTypeRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckOutInvTypeRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
			
			GeneralValResultInfo ckOutInvStatusRes = ImptValidateHelper.checkInvStatus(outInvStatus);
			isCkSuccess = ckOutInvStatusRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckOutInvStatusRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
			
			GeneralValResultInfo ckOutOwnerRes = ImptValidateHelper.checkOwner(billObj, outOwnerType, outOwner, reqOrg, org, accountOwners, billType);
			isCkSuccess = ckOutOwnerRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckOutOwnerRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
		} else {
			// 校验收货方
			GeneralValResultInfo ckInvTypeRes = ImptValidateHelper.checkInvType(invType);
			isCkSuccess = ckInvTypeRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckInvTypeRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckInvStatusRes = ImptValidateHelper.checkInvStatus(invStatus);
			isCkSuccess = ckInvStatusRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckInvStatusRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckOwnerResult = ImptValidateHelper.checkOwner(billObj, ownerType, owner, reqOrg, org, accountOwners, billType);
			isCkSuccess = ckOwnerResult.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckOwnerResult.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}

			// 校验发货方
			GeneralValResultInfo ckOutInvTypeRes = ImptValidateHelper.checkInvType(outInvType);
			isCkSuccess = ckOutInvTypeRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckOutInvTypeRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckOutInvStatusRes = ImptValidateHelper.checkInvStatus(outInvStatus);
			isCkSuccess = ckOutInvStatusRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckOutInvStatusRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}

			if ("im_transdirbill".equals(billType)) { // 直接调拨单不校验发货方货主，直接返回
				return true;
			}
			GeneralValResultInfo ckOutOwnerRes = ImptValidateHelper.checkOwner(billObj, outOwnerType, outOwner, reqOrg, org, accountOwners, billType);
			isCkSuccess = ckOutOwnerRes.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckOutOwnerRes.getValResult();
				addErrorMessage(dataEntity, errMsg);
				return false;
			}
		}
		return true;
	}

	/**
	 * outLocation is the location property path to check, such as "location.id" for the main
	 * warehouse or "inlocation.id" for the in-warehouse.
	 */
	protected boolean checkLocationOfWh(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject warehouse,
			String outLocation) {
	    
		GeneralValResultInfo checkLocatResult = ImptValidateHelper.checkLocation(entryObj, warehouse, outLocation);
		Boolean isCkSuccess = checkLocatResult.getIsVaild();
		if(!isCkSuccess) {
			String errMsg = checkLocatResult.getValResult();
			addErrorMessage(dataEntity, errMsg);
			return false;
		}
		return true;
	}

	/**
	 * Each helper lookup runs once for the whole batch, using the keys validate() gathered, before
	 * the loop checks each surviving bill. For a bill, the invscheme and department checks come
	 * first, then each entry runs auxiliary property, unit, quantity, transceiver, warehouse and
	 * location checks in that order. Most failures end that bill's entry loop, and the next bill
	 * still gets checked.
	 */
	@SuppressWarnings("unchecked")
	private void checkImptDataDetails(Set<Long> orgIds, List<ExtendedDataEntity> imptDataEntities,
			Map<Long, Long> materialToBaseUnit, Set<Long> useAuxtyMaterials, Set<String> billBizTypeKeys, Map<Long, String> billToTransceiver) {
		Map<String, List<Long>> billBizTypeToInvschemes = ImptDataSourceHelper.getBillBizTypeToInvschemes(billBizTypeKeys);
		Map<Long, Set<Long>> warehouseData = ImptDataSourceHelper.getOrgToWarehouses(orgIds);
		// Keyed by material id; only materials recorded in materialToBaseUnit by
		// checkBillEntryBasic have an entry.
		Map<Long, Set<Long>> materialToUnits = ImptDataSourceHelper.getFixedConvertTypeUnits(materialToBaseUnit);
		Map<Long, List<Object>> orgToAccountOwners = ImptDataSourceHelper.getOrgToAccountOwners(orgIds);
		Map<String, Object> proKeyToAuxInfo = ImptDataSourceHelper.getMaterialToAuxptys(useAuxtyMaterials);
		// 属性id:属性值长度
		Map<Long, Integer> materialToAuxptySize = (Map<Long, Integer>) proKeyToAuxInfo.get("materialToAuxptySize"); 
		// 属性id:[{属性id：属性值id/属性值}]
		Map<Long, List<Map<String, Object>>> materialToAuxSetup = (Map<Long, List<Map<String, Object>>>) proKeyToAuxInfo.get("materialToAuxSetup"); 

		String billType = getDataEntities()[0].getDataEntity().getDataEntityType().getName();
		// Location path for the main warehouse; the other warehouse checks pass their own paths.
		String location = "location.id";
		boolean isNext;
		for (ExtendedDataEntity dataEntity : imptDataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			Long billId = billObj.getLong("id");
            String transceiver = billToTransceiver.get(billId);

			DynamicObject org = billObj.getDynamicObject("org");
			Long orgId = org == null ? 0L : org.getLong("id");

			// 单据类型对应的库存方案处理
			Long bizTypeId = billObj.get("biztype") == null ? 0L : billObj.getLong("biztype.id");
			String billBizTypeKey = billType + '.' + bizTypeId;
			List<Long> invschemes = billBizTypeToInvschemes.get(billBizTypeKey);
			
			// 非期初单据校验库存方案
            DynamicObject invscheme = billObj.getDynamicObject("invscheme");
			// Bills of type im_initbill skip the invscheme check.
			if (!"im_initbill".equals(billType)) {
                GeneralValResultInfo ckInvschemeRes = ImptValidateHelper.checkInvschemes(invscheme, invschemes);
                boolean isCkSuccess = ckInvschemeRes.getIsVaild();
                if(!isCkSuccess) {
                    String errMsg = ckInvschemeRes.getValResult();
                    addErrorMessage(dataEntity, errMsg);
                    continue;
                }
            }

			// 费用承担部门校验
			GeneralValResultInfo ckDeptResult = ImptValidateHelper.checkDept(billObj, null);
			boolean isCkSuccess = ckDeptResult.getIsVaild();
			if(!isCkSuccess) {
				String errMsg = ckDeptResult.getValResult();
                addErrorMessage(dataEntity, errMsg);
                continue;
			}

			// When the org has no entry in the warehouse lookup this is null, which makes
			// checkWarehouse fail any non-initial bill that names a warehouse.
			Set<Long> warehouseIds = warehouseData.get(orgId);
			// Only transfer-out bills get a different org and warehouse set here, used for their
			// in-warehouse check.
			Map<String, Object> transParams = getTransWarehouseIds(warehouseData, billType, billObj, warehouseIds);
			Set<Long> transWarehouseIds = (Set<Long>) transParams.get("transWarehouseIds");
			DynamicObject transOrg = (DynamicObject) transParams.get("transOrg");

			// May be null when the org has no entry; it is passed through to checkOwner unchanged.
			List<Object> accountOwners = orgToAccountOwners.get(orgId);

			isNext = false;
			DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
			for (DynamicObject entryObj : billEntrys) {
				DynamicObject materialStategy = entryObj.getDynamicObject("material");
				if (materialStategy == null) { // 匹配不到物料不做后续处理
					continue;
				}

				DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
				Long materialId = materialObj.getLong("id");
				// An entry without a unit is checked as unit id 0.
				Long unitId = entryObj.get("unit") == null ? 0L : entryObj.getLong("unit.id");

				// 单位转换校验前置处理
				Set<Long> fixedConvUnits = materialToUnits.get(materialId);
				BigDecimal qty = entryObj.getBigDecimal("qty");
				BigDecimal qtyunit2nd = entryObj.getBigDecimal("qtyunit2nd");

				boolean isBreak = false;

				// 辅助属性校验
				Map<String, Object> checkAuxResult = ImptValidateHelper.checkAuxpty(entryObj, proKeyToAuxInfo, materialToAuxptySize, materialToAuxSetup);
				if(!(boolean)checkAuxResult.get("isSuccess")) {
				    isBreak = (boolean) checkAuxResult.get("isPBreak");
	                isNext = (boolean) checkAuxResult.get("isNext");
	                String errMsg = String.valueOf(checkAuxResult.get("errMsg"));
                    addErrorMessage(dataEntity, errMsg);
				}
				
				if (isBreak) {
					break;
				}

				// 单位转换校验
				GeneralValResultInfo checkUnitResult = ImptValidateHelper.checkUnit(fixedConvUnits, unitId);
				isCkSuccess = checkUnitResult.getIsVaild();
				if(!isCkSuccess) {
					String errMsg = checkUnitResult.getValResult();
                    addErrorMessage(dataEntity, errMsg);
                    isNext = true;
					break;
				}
				
				// 数量校验
				GeneralValResultInfo checkQtyResult = ImptValidateHelper.checkQty(qty, qtyunit2nd);
				isCkSuccess = checkQtyResult.getIsVaild();
				if(!isCkSuccess) {
					String errMsg = checkQtyResult.getValResult();
                    addErrorMessage(dataEntity, errMsg);
                    isNext = true;
					break;
				}

				// 各类发货方、收货方必填校验
				isCkSuccess = checkByTransceiver(dataEntity, entryObj, accountOwners, transceiver, billType);
				if (!isCkSuccess) {
					isNext = true;
					break;
				}

				// 检验仓库
				DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
				// The main warehouse is checked against the warehouses initialized for the bill's
				// own org.
				isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, warehouse, org);
				if (!isCkSuccess) {
					isNext = true;
					break;
				}
				isCkSuccess = checkLocationOfWh(dataEntity, entryObj, warehouse, location);
				if (!isCkSuccess) {
					isNext = true;
					break;
				}

				// Sales-out bills check the in-warehouse against the same org's warehouses as the
				// main warehouse.
				if ("im_saloutbill".equals(billType)) { // 需要检验调入仓库、调入仓库库位
					// 检验调入仓库
					DynamicObject inWarehouse = entryObj.getDynamicObject("inwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, inWarehouse, org);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, inWarehouse, "inlocation.id");
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
				}
				if ("im_transoutbill".equals(billType)) { // 检验调入仓库、调入仓库库位
					DynamicObject inWarehouse = entryObj.getDynamicObject("inwarehouse");
					// Transfer-out bills check the in-warehouse against the org chosen in
					// getTransWarehouseIds, which may be the in-org.
					isCkSuccess = checkWarehouse(dataEntity, entryObj, transWarehouseIds, inWarehouse, transOrg);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, inWarehouse, "inlocation.id");
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
				}
				// Inspection bills check three further warehouses, each with its own location
				// path, all against the bill's org.
				if ("im_invinspectbill".equals(billType)) { // 检验出库、合格、不合格仓库及库位
					// 检验出库仓库
					DynamicObject outWarehouse = entryObj.getDynamicObject("outwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, outWarehouse, org);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, outWarehouse, "outlocation.id");
					if (!isCkSuccess) {
						isNext = true;
						break;
					}

					// 检验合格仓库
					DynamicObject qualifiedWarehouse = entryObj.getDynamicObject("qualifiedwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, qualifiedWarehouse, org);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, qualifiedWarehouse, "qualifiedlocation.id");
					if (!isCkSuccess) {
						isNext = true;
						break;
					}

					// 检验不合格仓库
					DynamicObject unqQualifiedWarehouse = entryObj.getDynamicObject("unqualifiedwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, unqQualifiedWarehouse, org);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, unqQualifiedWarehouse, "unqualifiedlocation.id");
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * For a transfer-out bill, transit "B" switches to the in-org and its warehouse set; a missing
	 * in-org is looked up as id 0, and the set may be null. Transit "A" reuses the bill org's set.
	 * In every other case the result holds an empty set and the bill's own org; the set is only
	 * read for transfer-out bills.
	 */
	private Map<String, Object> getTransWarehouseIds(Map<Long, Set<Long>> warehouseData, String billType,
			DynamicObject billObj, Set<Long> warehouseIds) {
		Map<String, Object> param = new HashMap<>(8);
		Set<Long> transWarehouseIds = new HashSet<>(16);
		DynamicObject org = billObj.getDynamicObject("org");
		if ("im_transoutbill".equals(billType)) {
			String transit = billObj.getString("transit");
			if ("B".equals(transit)) {
				DynamicObject inOrg = billObj.getDynamicObject("inorg");
				org = inOrg;
				Long inOrgId = inOrg == null ? 0L : inOrg.getLong("id");
				transWarehouseIds = warehouseData.get(inOrgId);
			} else if ("A".equals(transit)) {
				transWarehouseIds = warehouseIds;
			}
		}
		param.put("transWarehouseIds", transWarehouseIds);
		param.put("transOrg", org);
		return param;
	}

	/**
	 * Fills in a missing date from the other according to the material's calculation direction,
	 * writes it to the entry, then checks date order. Returns an empty map on success, or a
	 * failure map shaped like checkBillEntryBasic's, so the caller can merge it directly.
	 */
	private Map<String, Object> shelflifeHandle(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject materialStategy) {
	    
	    Map<String, Object> checkEntryResult = new HashMap<String, Object>(16);
	    
		DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
		materialObj.getString("number");
		Date producedate = (Date) entryObj.get("producedate");
		Date expirydate = (Date) entryObj.get("expirydate");

		String shelflifeUnit = materialStategy.getString("shelflifeunit");
		String caldirec = materialStategy.getString("caldirection");
		// A blank calculation direction is treated as two-way.
		caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
		int shelflife = materialStategy.getInt("shelflife");
		String calculationForEndDate = materialStategy.getString("calculationforenddate");

		// 保质期计算方向为【无】时，保持不变
		if (!caldirec.equals(CalDirectionEnum.CALNONE.getValue())) {
			// 保质期计算
			if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) {
				// 双向计算
				if (producedate != null) {
                    // 保质期计算工具类根据不同保质期单位计算到期日期
                    Date expiryDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate,
                        calculationForEndDate);
                    entryObj.set("expirydate", expiryDate);
                } else if (expirydate != null) {
                    // The shelf life is negated so the utility counts backwards from the expiry
                    // date.
                    Date produceDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate,
                        calculationForEndDate);
                    entryObj.set("producedate", produceDate);
                }
			} else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) {
				// 正向计算
				if (producedate != null && expirydate == null) {
					expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate,calculationForEndDate);
					entryObj.set("expirydate", expirydate);
				}
			} else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())
					&& expirydate != null 
					&& producedate == null) {
			    // 反向计算
			    producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate,calculationForEndDate);
			    entryObj.set("producedate", producedate);
			}
		}
		
		// Re-read from the entry because the branches above may have written derived dates that
		// the local variables do not hold.
		producedate = (Date) entryObj.get("producedate");
		expirydate = (Date) entryObj.get("expirydate");
		// Date.after is strict, so equal production and expiry dates pass; only a production date
		// later than the expiry date fails.
		if (producedate != null && expirydate != null && producedate.after(expirydate)) {
			String errMsg = String.format(
					ResManager.loadKDString("生产日期不能大于到期日期。", "InvBillImptValidateCkProLtExpiryErr", "scmc-im-opplugin", new Object[0]));
			addErrorMessage(dataEntity, errMsg);
			checkEntryResult.put("isSuccess", Boolean.FALSE);
            checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
            checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
            return checkEntryResult;
		}
		return checkEntryResult;
	}

}
