/*
 * Validates imported transfer bills after the parent validator's own checks. For bills whose
 * creation type is "1", it loads the current user's permitted inventory orgs once per call, checks
 * the out and in orgs against the transfer type, and collects their ids. It then loads
 * departments, warehouses and account owners in one batch for all collected orgs. Next it checks
 * each surviving bill's departments and then each entry's owner, out warehouse and out location.
 * Each bill stops at its first failure, so it gets at most one error from these steps.
 */
package kd.scmc.im.validator.improt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.impt.ImptDataSourceHelper;
import kd.scmc.im.business.helper.impt.ImptValidateHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;

/**
 * <p>
 * Title:调拨单导入校验器
 * </p>
 *
 */
public class TransDirImptValidator extends InvBillImptDetailsValidator {

	// 单据生成方式为导入
	private static final String BILLCRETYPE_IMPORT = "1";
	// 当前用户拥有的组织权限
	private List<Long> hasPermissionOrgs = new ArrayList<>();

	private static final Log logger = LogFactory.getLog(TransDirImptValidator.class);

	@Override
	public void validate() {

		// The parent class runs its own detail checks first; this method only adds the
		// transfer-specific checks after them.
		super.validate();

		// 1.校验出入库组织数据 - 在内存中进行校验
		Set<Long> orgIds = new HashSet<>();
		// This map is handed to the department lookup; nothing in this method writes to it.
		Map<Long, Long> outOrgToDefDept = new HashMap<>();
		List<ExtendedDataEntity> imptDataEntities = new ArrayList<>();
		// Ensures the permission lookup runs at most once per call, and only when at least one
		// imported bill exists.
		boolean permissionOrgsLoaded = false;
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			DynamicObject billObj = dataEntity.getDataEntity();
			String billCreType = billObj.getString("billcretype");
			// Bills not created by import are skipped entirely and add no org ids to the batch
			// lookups.
			if (BILLCRETYPE_IMPORT.equals(billCreType)) {
				// 获取当前用户有权限的组织
				if (!permissionOrgsLoaded) {
					RequestContext requestContext = RequestContext.get();
					String currUserId = requestContext.getUserId();
					// The returned map has only the current user's id as key, so this gets that
					// user's org list, or null when the helper found no orgs and returned an empty
					// map.
					this.hasPermissionOrgs = getHasPermissionOrgs("im_transdirbill", this.getValidateContext().getBillEntityType().getAppId()).get(currUserId);
					permissionOrgsLoaded = true;
				}
				DynamicObject outOrg = billObj.getDynamicObject("outorg");
				DynamicObject inOrg = billObj.getDynamicObject("org");
				Long outOrgId = outOrg == null ? 0L : outOrg.getLong("id");
				Long inOrgId = inOrg == null ? 0L : inOrg.getLong("id");
				
				logger.info("开始校验有权限的组织");
				// A null list becomes empty so that checkOrg can copy it. With an empty list,
				// every imported bill then fails the out-org permission check.
				if (null == this.hasPermissionOrgs) {
					this.hasPermissionOrgs = new ArrayList<>();
				}
				
				logger.info("开始校验调入组织1");
				// 校验出入库组织
				String transType = billObj.getString("transtype");
				logger.info("开始校验调入组织2");
				DynamicObject org = billObj.getDynamicObject("org");
				logger.info("开始校验调入组织3");
				// On failure the result map holds isSuccess false and errMsg; on success it holds
				// only isSuccess true.
				Map<String, Object> checkOrgResult = this.checkOrg(outOrg, org, transType);
				logger.info("开始校验调入组织4");
				boolean isSuccess = (Boolean) checkOrgResult.get("isSuccess");
				if (!isSuccess) {
					String errMsg = String.valueOf(checkOrgResult.get("errMsg"));
					// Bills that fail here are left out of imptDataEntities, so none of the later
					// checks run for them.
					this.addErrorMessage(dataEntity, errMsg);	// 有错误消息则不再进行下一步校验
					continue;
				}

				// A missing in org contributes id 0 to the lookup set.
				orgIds.add(outOrgId);
				orgIds.add(inOrgId);
				imptDataEntities.add(dataEntity);
			}

		}
		// No batch loading happens when no imported bill passed the org checks.
		if (imptDataEntities.isEmpty()) {
			return;
		}

		/**
		 * 1.校验出入库部门  
		 * 2.获取固定过滤条件
		 * 3.校验所有权所有者
		 * 4.校验出库仓库
		 * 5.校验出库仓位
		 */
		// 1.校验出入库部门  - 校验完出入库部门后获取与出入库组织关联的仓库、所有权所有组织
		this.checkImptDataDetails(orgIds, imptDataEntities, outOrgToDefDept);

	}
	
	/**
	 * @param orgIds
	 * @param imptDataEntities
	 * @param outOrgToDefDept 
	 * @Description 根据传入的业务数据进行校验
	 * @return void
	 */
	private void checkImptDataDetails(Set<Long> orgIds, List<ExtendedDataEntity> imptDataEntities, Map<Long, Long> outOrgToDefDept) {

		// 1.校验出入库部门
		Map<Long, List<Long>> orgToDepts = ImptDataSourceHelper.getOrgToDepts(orgIds, outOrgToDefDept);
		
		// 2.获取固定过滤条件
		Map<Long, Set<Long>> warehouseData = ImptDataSourceHelper.getOrgToWarehouses(orgIds);	// 与调出组织关联的仓库信息
		// All three lookups are keyed by org id and loaded once for the whole set, not per bill.
		Map<Long, List<Object>> orgToAccountOwners = ImptDataSourceHelper.getOrgToAccountOwners(orgIds); // 存货所有权数据源
		
		Boolean isCkSuccess = false;
		// The bill type name comes from the first of all data entities, including any that are not
		// imported.
		String billType = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();	// 单据实体编号
		// This field path tells the location check which entry field holds the out location.
		String transDirOutLocation = "outlocation.id";  
		
		for(ExtendedDataEntity dataEntity : imptDataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();

			DynamicObject outOrg = billObj.getDynamicObject("outorg");
			DynamicObject inOrg = billObj.getDynamicObject("org");
			if (outOrg==null) {
				String errMsg = ResManager.loadKDString("请录入调出组织", "TransDirImptValidatorCkOrgNullErr", "scmc-im-opplugin");
				this.addErrorMessage(dataEntity, errMsg);	// 有错误消息则不再进行下一步校验
				continue;	
			}
			// 校验出库部门
			Long outOrgId = outOrg.getLong("id");
			// When the out org has no entry in the map, deptIds is null, and checkDept then
			// accepts any department.
			List<Long> deptIds = orgToDepts.get(outOrgId);
			GeneralValResultInfo ckDeptResult = checkDept(deptIds, outOrg, billObj.getDynamicObject("outdept"));
			isCkSuccess = ckDeptResult.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckDeptResult.getValResult();
				this.addErrorMessage(dataEntity, errMsg);	// 有错误消息则不再进行下一步校验
				continue;
			}
			// 校验入库部门
			if (inOrg != null) {
				// The in org is looked up by its primary key value, while the out org uses its
				// "id" field.
				List<Long> inDeptIds = orgToDepts.get(inOrg.getPkValue());
				GeneralValResultInfo inDeptResult = checkDept(inDeptIds, inOrg, billObj.getDynamicObject("dept"));
				isCkSuccess = inDeptResult.getIsVaild();
				if (!isCkSuccess) {
					String errMsg = inDeptResult.getValResult();
					this.addErrorMessage(dataEntity, errMsg);	// 有错误消息则不再进行下一步校验
					continue;
				}
			}
			
			
			// Warehouse and owner checks use only the out org's data, since they concern the
			// outgoing side.
			Set<Long> warehouseIds = warehouseData.get(outOrgId);
			List<Object> accountOwners = orgToAccountOwners.get(outOrgId);
				
			boolean isNext = false;
			DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
			// Entries are checked for owner, then warehouse, then location. The first failing
			// entry breaks the loop, and each check adds its own error message.
			for(DynamicObject entryObj : billEntrys) {
				// 3.校验所有者
				isCkSuccess = this.checkByInvData(dataEntity, entryObj,accountOwners, billType);
				if (!isCkSuccess) {	// 有错误消息则不再进行下一步校验
					isNext = true;
					break;
				}
				// 4.校验调出仓库
				DynamicObject outWarehouse = entryObj.getDynamicObject("outwarehouse");
				isCkSuccess = this.checkWarehouse(dataEntity, entryObj, warehouseIds, outWarehouse, outOrg);
				if (!isCkSuccess) {
					isNext = true;
					break;
				}
				// 5.校验调出仓位
				isCkSuccess = this.checkLocationOfWh(dataEntity, entryObj,outWarehouse, transDirOutLocation);
				if (!isCkSuccess) {
					isNext = true;
					break;
				}
			}
			
		}

	}



	/**
	 * @param dataEntity
	 * @param entryObj
	 * @param accountOwners
	 * @param billType
	 * @Description 校验明细行所有者
	 * @return boolean
	 */
	private boolean checkByInvData(ExtendedDataEntity dataEntity, DynamicObject entryObj, List<Object> accountOwners,  String billType) {
		
		DynamicObject billObj = dataEntity.getDataEntity();
		String outOwnerType = entryObj.getString("outownertype");
		DynamicObject outOwner = entryObj.getDynamicObject("outowner");
		DynamicObject outOrg = billObj.getDynamicObject("outorg");
		DynamicObject reqOrg = entryObj.getDynamicObject("entryinorg");
		
		Boolean isCkSuccess = true;
		// The helper receives the entry's out-owner type and owner, the entry's in org, the bill's
		// out org and the out org's allowed owners.
		GeneralValResultInfo ckOutOwnerRes = ImptValidateHelper.checkOwner(billObj, outOwnerType, outOwner, reqOrg, outOrg, accountOwners, billType);
		isCkSuccess = ckOutOwnerRes.getIsVaild();
		if (!isCkSuccess) {
			String errMsg = ckOutOwnerRes.getValResult();
			this.addErrorMessage(dataEntity, errMsg);	// 有错误消息则不再进行下一步校验
			return false;
		}
		
		return true;
	}
	
	/**
	 * @param outOrg    调出组织
	 * @param org       调入组织
	 * @param transType 调拨方式
	 * @description 校验出入库组织是否有权限
	 */
	private Map<String, Object> checkOrg(DynamicObject outOrg, DynamicObject org, String transType) {
		Map<String, Object> checkResult = new HashMap<>(16);
		
		if (outOrg == null) {
			String errMsg  = ResManager.loadKDString("请录入调出组织。", "TransDirImptValidatorCkOrgNullErr", "scmc-im-opplugin");
			checkResult.put("isSuccess", false);
			checkResult.put("errMsg", errMsg);
			return checkResult;
		}
		
		Long outOrgId = outOrg.getLong("id");
		String outOrgNum = outOrg.getString("number");
		Long inOrgId = org == null ? 0L : org.getLong("id");
		String inOrgNum = org == null ? "" : org.getString("number");

		// The list is copied to a set for lookup on every call.
		Set<Long> perOrgIdSet = new HashSet<>(this.hasPermissionOrgs);
		if (!perOrgIdSet.contains(outOrgId)) {	// 可能未启用库存也无权限
			String errMsg = String.format(ResManager.loadKDString("出库组织【%s】输入有误，请输入有权限的库存组织。", "TransDirImptValidatorCkOutOrgErr", "scmc-im-opplugin"), outOrgNum);
			checkResult.put("isSuccess", false);
			checkResult.put("errMsg", errMsg);
			return checkResult;
		}

		// For type "A", out and in ids must be equal. Out 100 and in 100 passes, but a missing in
		// org gives 0 and fails. For any other type they must differ, so a missing in org (0)
		// passes.
		if ("A".equals(transType)) {
			if (!outOrgId.equals(inOrgId)) {	// 组织内调拨：出入库组织相同
				String errMsg = String.format(ResManager.loadKDString("组织内调拨的出库组织【%1s】必须与入库组织【%2s】保持一致。", "TransDirImptValidatorCkOrgDiffErr", "scmc-im-opplugin"), outOrgNum, inOrgNum);
				checkResult.put("isSuccess", false);
				checkResult.put("errMsg", errMsg);
				return checkResult;
			}
		}else {
			if (outOrgId.equals(inOrgId)) {	// 组织间调拨：出入库组织不相同
				String errMsg = String.format(ResManager.loadKDString("组织内调拨的出库组织【%1s】与入库组织【%2s】不能相同。", "TransDirImptValidatorCkOrgSameErr", "scmc-im-opplugin"), outOrgNum, inOrgNum);
				checkResult.put("isSuccess", false);
				checkResult.put("errMsg", errMsg);
				return checkResult;
			}
		}
		
		checkResult.put("isSuccess", true);
		return checkResult;
	}

	/** 
	 * 获取当前操作人拥有当前功能权限的库存组织id
	 * @see kd.scmc.im.business.helper.NewInvOrgHelper#getHasPermissionAndStartedInvOrg(java.lang.String, java.lang.String)
	 */
	public static Map<String, List<Long>> getHasPermissionOrgs(String formId, String appId) {
		RequestContext requestContext = RequestContext.get();
		String currUserId = requestContext.getUserId();
		Map<String, List<Long>> userToPermissOrgs = new HashMap<>();
		
		// 获取有权限的组织数据
		List<Map<String, String>> hasPermissionOrgs =  NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId, appId);
		if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
			return new HashMap<>();
		}
		
		for (Map<String, String> orgData : hasPermissionOrgs) {
			// The list is created on the first org only; every later org is added to the same
			// list.
			if (!userToPermissOrgs.containsKey(currUserId)) {
				userToPermissOrgs.put(currUserId, new ArrayList<Long>(10));
			}
			Long pOrgId = Long.valueOf(orgData.get("id"));
			userToPermissOrgs.get(currUserId).add(pOrgId);
		}
		
		return userToPermissOrgs;
	}


	/**
	 * @param deptIds
	 * @param org
	 * @param dept
	 * @Description 校验调出、入库部门
	 * @return GeneralValResultInfo
	 */
	private GeneralValResultInfo checkDept(List<Long> deptIds, DynamicObject org, DynamicObject dept) {

		// When the department passes, this object is returned without any error being set.
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

		String orgNum = org == null ? "" : org.getString("number");
		Long deptId = dept == null ? 0L : dept.getLong("id");

		// An error is raised only when a department is given, the org has a known department list,
		// and the department is not in that list. For example, with list [11, 12], department 13
		// fails, while a missing department or a null list passes.
		if(dept != null  && deptIds != null && !deptIds.contains(deptId)) {

			String deptNum = dept.getString("number");
			// 编码为%1$s的库存组织下不存在库管部门%2$s。
			String errMsg = String.format(ResManager.loadKDString("编码为%1$s的库存组织下不存在库管部门%2$s。", "ImptValidateHelperCkDeptErr", "scmc-im-business"), orgNum, deptNum);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	
}
