/*
 * Drives the edit form of a material requisition bill. On a new bill it fills the applicant,
 * department, settlement org, inventory org (bizorg) and supply owner. After binding and after
 * operations it locks or unlocks fields from the bill status and from isDraw(). When bizorg
 * changes on a bill where isDraw() is true, each entry's material is swapped for the inventory
 * info record used by the new org, and the user confirms deleting rows that have none. The data
 * that confirmation needs is serialized to JSON as the dialog's custom value and read back in
 * confirmCallBack. F7 lookups for org, warehouse, location and supply owner are narrowed to what
 * bizorg allows.
 */
package kd.scmc.im.formplugin.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.BizTypeConsts;
import kd.scmc.im.enums.MaterialTypeEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImApplyBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MaterialReqBillPlugin extends ImApplyBillEditPlugin{
	
	/**
	 * Passed as the algo key to both DataSet queries in getMaterialInvSet.
	 */
	private static final String algoKey = MaterialReqBillPlugin.class.getName();
	
	/**
	 * Column names in T_BD_MATERIALINVINFO_U: FDATAID is the join key to the inventory info id,
	 * and FUSEORGID is the org that uses the record.
	 */
	private static final String  FDATAID = "FDATAID";
	
	private static final String  FUSEORGID= "FUSEORGID";

    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
    	// These F7 listeners are what route lookups on these fields to beforeF7Select.
    	FormUtils.addF7Listener(this, new String[]{"bizorg","org","supplyowner","applydept","warehouse", "location"});
    	addItemClickListeners(new String[]{"tbmain"});
    	addItemClickListeners(new String[]{"seradvcontoolbarap"});
    }
    
    /**
     * The order matters: applyUserInit needs org, settleorg and bizorg derive from org, and the
     * default owner and owner type derive from bizorg and biztype.
     */
    @Override
    public void  afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	applyUserInit();
    	
    	DynamicObject org = (DynamicObject)this.getModel().getValue("org");
    	if (org != null) {
    		Long orgId = (Long) org.getPkValue();
    		// The returned map's "id" is the org's company; a null map leaves settleorg set to
    		// null.
    		Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
    		Object settleOrgId = null;
    		if (map != null) {
    			settleOrgId = map.get("id");
    		}
    		this.getModel().setValue("settleorg", settleOrgId); 
    		
    		// bizorg defaults to the applying org only when that org is an inventory org and its
    		// inventory has been started; otherwise bizorg keeps any value it already has.
    		if (org.getBoolean("fisinventory")) {
    			if (NewInvOrgHelper.isStartInv(orgId)) {
    				this.getModel().setValue("bizorg", orgId);
    			}
    		}
    	}
    	// bizorg is read back from the model so this also sees a value filled before this method
    	// ran, not only the one just set.
    	DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
    	if (bizOrg != null) {
    		setDefaultOwner((Long)bizOrg.getPkValue());
    	}
    	DynamicObject bizType = getModel().getDataEntity().getDynamicObject("biztype");
    	if (bizType != null) {
			// For a business type whose domain is "6" the supply owner type becomes supplier,
			// which also makes supplyOwnerSelect add the VMI filter.
			if ("6".equals(bizType.get("domain"))) {
				getModel().setValue("supplyownertype", "bd_supplier");
			}
    	}
    }
    
    
    /**
     * Sets applyuser to the current user and applydept to the first department returned by
     * getUserDeptAndOrgDeptUnion, or to null if none qualify. Example: main-job dept 100 and
     * part-time dept 200, both under the org, give [100, 200], so applydept is 100.
     */
    private void applyUserInit() {
    	DynamicObject applyOrg =  (DynamicObject) this.getModel().getValue("org");
    	if(applyOrg == null)
    		return;
	      long userId = UserServiceHelper.getCurrentUserId();
	      QFilter qFilter = new QFilter("id", "=", Long.valueOf(userId));
	      
	      DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
	                  new QFilter[] { qFilter });
	      List<Long> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
	      
	      this.getModel().setValue("applyuser", user);
	      if(CollectionUtils.isNotEmpty(union)){
	    	  this.getModel().setValue("applydept", union.get(0));
	      }else{
	    	  this.getModel().setValue("applydept", null);
	      }
    }
	/**
	 * Returns the user's job departments that belong to the applying org's admin departments. If
	 * that org list is null or empty, every department is kept. Main jobs are inserted at index 0
	 * and part-time jobs are appended, so with several main jobs the last one read ends up first.
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser,
			DynamicObject applyOrg) {
		List<Long> orgDepts = kd.bos.servicehelper.org.OrgUnitServiceHelper
				.getAdminOrgRelation(
						Collections.singletonList((Long) applyOrg.getPkValue()),
						true);
		DynamicObjectCollection deptList = applyUser
				.getDynamicObjectCollection("entryentity");
		List<Long> deptId = new ArrayList<Long>();
		for (DynamicObject dept : deptList) {
			Boolean isPartJob = dept.getBoolean("ispartjob");
			DynamicObject dpt = dept.getDynamicObject("dpt");
			if (dpt == null) {
				continue;
			}
			Long id = dpt.getLong("id");
			// A department outside a non-empty org department list is skipped, so a user with no
			// department in the org gets an empty list.
			if (!CollectionUtils.isEmpty(orgDepts) && !orgDepts.contains(id)) {
				continue;
			}

			if (isPartJob) {
				deptId.add(id);
			} else {
				deptId.add(0, id);
			}
		}
		return deptId;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Names are filled before binding so the page shows them on first display.
		setMaterialName();
	}

	// Fills empty material names from the material master without marking the bill as changed
	private void setMaterialName() {
		IDataModel model = this.getModel();
		DynamicObjectCollection billEntries = model.getDataEntity().getDynamicObjectCollection("billentry");
		if (billEntries != null && !billEntries.isEmpty()) {
			// Inside beginInit/endInit with setValueFast, the names are written as initialization
			// rather than as edits, and setDataChanged(false) keeps an opened bill from showing as
			// modified.
			model.beginInit();
			// All entry rows share one dynamic type, so the property taken from row 0 is valid for
			// every row.
			DataEntityPropertyCollection properties = billEntries.get(0).getDynamicObjectType()
					.getProperties();
			DynamicProperty materialNameProp = (DynamicProperty) properties.get("materialname");
			for (DynamicObject billEntry : billEntries) {
				DynamicObject material = billEntry.getDynamicObject("material");
				String materialName = billEntry.getString("materialname");
				if (material != null && StringUtils.isEmpty(materialName)) {
					DynamicObject masterid = material.getDynamicObject("masterid");
					if (masterid != null) {
						// Rows that already have a name, or whose material has no master, are left
						// as they are.
						materialName = ((Object) masterid.getLocaleString("name")).toString();
						materialNameProp.setValueFast(billEntry, materialName);
					}
				}
			}
			model.endInit();
			model.setDataChanged(false);
		}
	}

    @Override
	public void  afterBindData(EventObject e) {
    	super.afterBindData(e);
    	// Draw locks are applied first, then the status branch: "D" locks most fields, "A" reopens
    	// them, and any other status keeps whatever state binding left.
    	setDefaultStatus();
    	
    	int size = this.getModel().getEntryEntity("billentry").size();
    	for (int rowIndex=0; rowIndex < size;rowIndex++) {
    		// A row with uncontrolled quantity gets its excess and shortage ratio fields disabled;
    		// the same rule is repeated in propertyChanged, afterAddRow and setEntryOtherEnable.
    		boolean uncontrolledqty =  (Boolean) getModel().getValue("uncontrolledqty", rowIndex);
    		this.getView().setEnable(!uncontrolledqty, rowIndex, new String[]{"excessratio"});
    		this.getView().setEnable(!uncontrolledqty, rowIndex, new String[]{"shortageratio"});
    	}
    	String status = (String)getModel().getValue("billstatus");
		if("D".equals(status)){
			disableAll();
		}else if("A".equals(status)){
			enableAll();
		}
    }
    
    
	@Override
	public void afterCopyData(EventObject e) {
		// A copied bill starts with the common header and entry fields editable, whatever locks
		// the source bill had.
		enableAll();
	}

	@Override
	public void   beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}
	
	

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    	super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
		case "closed":
			// disableAll checks the status itself, so this only locks fields when the close left
			// the bill in status "D".
			disableAll();
			break;
		case "bar_unclosestatus":
		case "unsubmit":
		case "unaudit":
			enableAll();
			handleEnable();
			// setDefaultStatus runs last so the draw locks on addrow, biztype, org and settleorg
			// win over the enableAll just before it.
			setDefaultStatus();
			break;
		default:
			break;
		}
    }


	/**
	 * Builds the ids allowed as an org-type supply owner: the owners OwnerHelper returns for
	 * bizorg plus bizorg's company. The list is empty when no bizorg is set.
	 */
	private ArrayList<Object> getOwnerList() {
		DynamicObject org = (DynamicObject)this.getModel().getValue("bizorg");
		ArrayList<Object> Array = new ArrayList<Object>();
		if(!CommonUtils.isNull(org)){
			Long orgId = (Long) org.getPkValue();
			ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
			Array.addAll(ownerArray);
			Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			if(null != companyByOrg){
				Array.add(companyByOrg.get("id"));
			}
		}
		return Array;
	}

	private void disableAll() {
		String status = (String)getModel().getValue("billstatus");
		// Only status "D" is locked; for other statuses this method changes nothing.
		if ("D".equals(status)) {
			this.getView().setEnable(false, new String[]{ 
					"billentry","org","biztype","transtype","biztime","applyuser",
					"settlecurrency","comment","settleorg","bizorg","supplyownertype",
					"supplyowner","applydept","applyuser","costcenterorg",
					"addrow","deleterow","fillbatch","attachmentpanel" });
		}
	}
    
    
    @Override
	protected void setEnable4IsDraw(boolean isDraw){
		super.setEnable4IsDraw(isDraw);
		IFormView view = this.getView();
        // Adds org, biztype and billtype to the fields the superclass toggles for draw bills.
        view.setEnable(!isDraw, new String[]{"org", "biztype", "billtype"});
	}

	/**
	 * org and biztype are not in this list, so reopening the bill leaves them under the control of
	 * setDefaultStatus and setEnable4IsDraw.
	 */
	private void enableAll() {
		this.getView().setEnable(true, new String[]{ 
				"billentry","transtype","biztime","applyuser",
				"settlecurrency","comment","settleorg","bizorg","supplyownertype",
				"supplyowner","applydept","applyuser","costcenterorg",
				"addrow","deleterow","fillbatch","attachmentpanel" });
	}
	
	/**
	 * For draw bills it locks material and unit on every row and addrow, biztype, org and
	 * settleorg on the header. It never re-enables anything when isDraw() is false.
	 */
	private void setDefaultStatus() {
		boolean draw = isDraw();
		if(draw){
			setMaterialEnable();
			IFormView view = this.getView();
			view.setEnable(false, new String[] { "addrow" });
			view.setEnable(false, new String[] { "biztype" });
			view.setEnable(false, new String[] { "org" });
			view.setEnable(false, new String[] { "settleorg" });
		}
	}

	private void setMaterialEnable() {
        int size = this.getModel().getEntryRowCount("billentry");
		for (int rowIndex=0; rowIndex < size;rowIndex++) {
			this.getView().setEnable(false, rowIndex, new String[]{"material"});
			this.getView().setEnable(false, rowIndex, new String[]{"unit"});
		}
	}

	@Override
	protected void setEntryOtherEnable(DynamicObject billEntry, int rowIndex) {
    	super.setEntryOtherEnable(billEntry, rowIndex);
		IFormView view = this.getView();
		// The same ratio rule as afterBindData, applied when the superclass refreshes one row's
		// enable state.
		boolean isUncontrolledQty = (boolean) billEntry.getBoolean("uncontrolledqty");
		view.setEnable(!isUncontrolledQty, rowIndex, new String[]{"excessratio"});
		view.setEnable(!isUncontrolledQty, rowIndex, new String[]{"shortageratio"});
	}
	
	
	/**
	 * Remaps entry materials to inventory info records used by bizOrgId. Every row must have a
	 * material, because its master id is read without a null check. Example: rows 0, 1, 2 with
	 * masters A, B, C where only A and C have records for the new org give indexList [1], and the
	 * confirm text reports row 2.
	 */
	private void dealWithEntry(Long bizOrgId, DynamicObject oldBizOrg) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		boolean match = false;

		Set<Long> materialidSet = new HashSet<>(entryEntity.size());
		Map<Long, Long> materialInvMap = new HashMap<>(entryEntity.size());
		// Keyed by the master id as a string so the map keeps the same keys after its JSON round
		// trip through the confirm dialog.
		Map<String, Long> matchMaterialInvMap = new HashMap<>(entryEntity.size());
		List<Integer> indexList = new ArrayList<Integer>(entryEntity.size());
		List<DynamicObject> materialList = new ArrayList<DynamicObject>(entryEntity.size());
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject material = (DynamicObject) entry.get("material");
			Long materialId = material.getLong("masterid.id");
			materialidSet.add(materialId);
		}
		QFilter materialFilter = new QFilter("masterid","in",materialidSet);
		
		Set<Long> orgidSet = new HashSet<Long>(2);
		orgidSet.add(bizOrgId);
		if (oldBizOrg != null) {
			orgidSet.add((Long) oldBizOrg.get("id"));
		}
		// The use range of both the new and the previous org is refreshed before the use-range
		// table is queried, so the join sees current assignments.
		BaseDataServiceHelper.refreshBaseDataUseRange(
				"bd_materialinventoryinfo", new ArrayList<>(orgidSet));
		DataSet matchMaterialInvSet = getMaterialInvSet(materialFilter,bizOrgId);
		while (matchMaterialInvSet.hasNext()) {
			Row row = matchMaterialInvSet.next();
			Long materialInvId = row.getLong("id");
			Long materialIId = row.getLong("masterid");
			// If a master has several records used by the org, the last row read wins.
			materialInvMap.put(materialIId, materialInvId);
		}
		if (!materialInvMap.isEmpty()) {
			match = true;
		}
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject material = (DynamicObject) entry.get("material");
			Long materialIId = material.getLong("masterid.id");
			Long matchMaterialInvId = materialInvMap.get(materialIId);
			// When no record matched at all, match stays false and every row is treated as
			// unmatched.
			if (match && null != matchMaterialInvId) {
				matchMaterialInvMap.put(String.valueOf(materialIId), matchMaterialInvId);
			} else {
				indexList.add(i);
				materialList.add(material);
			}
		}
		// Rows are only remapped here when every row matched; otherwise the user decides in the
		// dialog and confirmCallBack finishes the work.
		if (!materialList.isEmpty()) {
			showMessage(materialList, indexList, oldBizOrg,matchMaterialInvMap);
		} else {
			changeMaterial(entryEntity, matchMaterialInvMap);
		}
	}
	
	// Material inventory info records that are used by the given inventory org
	private DataSet getMaterialInvSet(QFilter materialFilter,Long bizOrgId){
		DataSet materialInvInfo = QueryServiceHelper.queryDataSet(algoKey,"bd_materialinventoryinfo", "id,masterid", 
				materialFilter.toArray(), null);
		// The org id is concatenated into the SQL as a number, and the inner join then keeps only
		// inventory info ids that appear in this org's use-range rows.
		String sql = "select FDATAID,FUSEORGID from T_BD_MATERIALINVINFO_U WHERE FUSEORGID = "+bizOrgId;
		
		DataSet materialInvInfo_U =  DB.queryDataSet(algoKey,new DBRoute("sys"), sql);
		DataSet matchMaterialInvSet = materialInvInfo.join(materialInvInfo_U, JoinType.INNER)
				.on("id", FDATAID)
				.select(new String[]{"masterid", FUSEORGID, "id"})
				.finish();
		
		return matchMaterialInvSet;
	}

	/**
	 * Builds one message line per unmatched material, using the 1-based row number (index 1 shows
	 * as row 2), the material number and name, and the org name. bizorg is non-null here because
	 * changeBizOrg only calls dealWithEntry with a new org. The JSON custom value carries the row
	 * indexes, the old org and the match map back to confirmCallBack.
	 */
	private void showMessage(List<DynamicObject> materialList, List<Integer> indexList,
			DynamicObject oldBizOrg,Map<String, Long> matchMaterialInvMap) {
		String msg;
		StringBuilder detailMsg = new StringBuilder();
		DynamicObject org = (DynamicObject) getModel().getValue("bizorg");
		Object orgname = org.get("name");
		for (int i = 0; i < materialList.size(); i++) {
			DynamicObject materialInv = materialList.get(i);
			DynamicObject material = (DynamicObject) materialInv.get("masterid");
			Object materialNumber = material.get("number");
			Object materialName = material.get("name");
			msg = String.format(ResManager.loadKDString("第%1$s行的物料: %2$s %3$s, 在%4$s中没有维护物料库存信息;",
								"MaterialReqBillPlugin_17", "scmc-im-formplugin",
								            new Object[0]), indexList.get(i) + 1, materialNumber, materialName,orgname);
			detailMsg.append(msg);
		}
		Map<Object,Object> infoMap = new HashMap<Object,Object>(2);
		infoMap.put("indexList", indexList);
		infoMap.put("oldBizOrg", oldBizOrg);
		infoMap.put("matchMaterialInvMap", matchMaterialInvMap);

		ConfirmCallBackListener cb = new ConfirmCallBackListener("dealEntry", this);
		this.getView().showConfirm(
				ResManager.loadKDString("以下物料没有维护物料库存信息，是否继续？", "MaterialReqBillPlugin_18",
						"scmc-im-formplugin", new Object[0]), detailMsg.toString(),
				MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
				SerializationUtils.toJsonString(infoMap));
	}

	/**
	 * Replaces each row's material with the inventory info record found under its master id. Each
	 * current row needs an entry in the map, which is why deleteEntryRows removes unmatched rows
	 * before calling this.
	 */
	private void changeMaterial(DynamicObjectCollection entryEntity,Map<String, Long> matchMaterialInvMap) {
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject material = (DynamicObject) entry.get("material");
			Long materialIId = material.getLong("masterid.id");
			Long matchMaterialInvId = matchMaterialInvMap.get(String.valueOf(materialIId));
			DynamicObject matarial = BusinessDataServiceHelper.loadSingle(
					matchMaterialInvId, "bd_materialinventoryinfo");
			entry.set("material", matarial);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		MessageBoxResult result = e.getResult();
		String callBackId = e.getCallBackId();
		switch (callBackId) {
		case "dealEntry":
			// After deserialization the old org is a plain Map, so its id is read with get("id")
			// rather than through DynamicObject.
			String customVaule = e.getCustomVaule();
			if(null != customVaule){
				Map<Object,Object> infoMap=( Map<Object,Object>)SerializationUtils.fromJsonString(customVaule ,Map.class);
				List<Integer> indexList = (List<Integer>)infoMap.get("indexList");
				Map oldBizOrg = (Map)infoMap.get("oldBizOrg");
				Map<String, Long> matchMaterialInvMap = (Map<String, Long>)infoMap.get("matchMaterialInvMap");
				// Yes deletes the unmatched rows and remaps the rest; Cancel puts the previous
				// bizorg back; any other result leaves the bill as it is.
				if (MessageBoxResult.Yes.equals(result)) {
					deleteEntryRows(indexList,matchMaterialInvMap);
				} else if (MessageBoxResult.Cancel.equals(result)) {
					changeOldOrg(oldBizOrg == null ? null : oldBizOrg.get("id"));
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Deletes the rows listed under clearEntryIndexList. It returns early on an empty map or an
	 * empty list, but a map without that key fails on size().
	 */
	private void dealWithMaterial(Map<Object, Object> confirmInfo) {
		if (confirmInfo.isEmpty()) {
			return ;
		}
		IDataModel model = this.getModel();
		List<Integer> clearEntryIndexList = (List<Integer>) confirmInfo.get("clearEntryIndexList");
		if(clearEntryIndexList.size()==0){
			return;
		}
		int[] clearEntryIndex = new int[clearEntryIndexList.size()];
		for (int i = 0; i < clearEntryIndexList.size(); i++) {
			clearEntryIndex[i] = clearEntryIndexList.get(i);
		}
		model.deleteEntryRows("billentry", clearEntryIndex);
	}
	
	/**
	 * Clears supplyowner only when clearSupplier is true; a missing key counts as false.
	 */
	private void dealWithSupplier(Map<Object, Object> confirmInfo) {
		if (confirmInfo.isEmpty()) {
			return ;
		}
		boolean clearSupplier = false;
		Object clear = confirmInfo.get("clearSupplier");
		if(null != clear){
			clearSupplier = (boolean) clear;
		}
		if(clearSupplier){
			this.getModel().setValue("supplyowner", null);
		}
	}


	/**
	 * The old org is written between beginInit and endInit so the restore counts as initialization
	 * rather than as a new edit that would run changeBizOrg again. updateView pushes the value to
	 * the page.
	 */
	private void changeOldOrg(Object oldBizOrg) {
		getModel().beginInit();
		getModel().setValue("bizorg", oldBizOrg);
		getView().updateView("bizorg");
		getModel().endInit();
	}

	/**
	 * Deleting comes first so that every row left for changeMaterial has a matching record; a null
	 * index list skips deletion but still remaps.
	 */
	private void deleteEntryRows(List<Integer> indexList, Map<String, Long> matchMaterialInvMap) {
		if (!CommonUtils.isNull(indexList)) {
			int[] rows = new int[indexList.size()];
			for (int j = 0; j < rows.length; j++) {
				rows[j] = indexList.get(j);
			}
			getModel().deleteEntryRows("billentry",rows);
		}
		if (null != matchMaterialInvMap) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
			changeMaterial(entryEntity,matchMaterialInvMap);
		}
	}

	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldName = e.getProperty().getName();
		// A thread-local flag set to false by DataChangeHelper suppresses this handler entirely,
		// including the superclass logic.
		Boolean triggerProChange = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerProChange != null && triggerProChange == false) {
			return;
		}
		super.propertyChanged(e);
		ChangeData[] valueSet = e.getChangeSet();
		for(int i=0;i< valueSet.length;i++){
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			int rowIndex = valueSet[i].getRowIndex();
			// Nothing to do when the value did not really change
			if (newValue != null && newValue.equals(oldValue)) {
				return;
			}
			if (oldValue != null && newValue != null) {
				if (oldValue instanceof DynamicObject
						&& newValue instanceof DynamicObject) {
					if (((DynamicObject) oldValue).getPkValue().equals(
							((DynamicObject) newValue).getPkValue())) {
						return;
					}
				}
			}
			if (oldValue != null && newValue != null) {
				if (oldValue instanceof BigDecimal
						&& newValue instanceof BigDecimal) {
					// compareTo treats 1.0 and 1.00 as equal, which equals would not.
					if (((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
						return;
					}
				}
			}
			switch (fieldName) {
			case "bizorg":
				DynamicObject bizOrg = (DynamicObject) newValue;
				DynamicObject oldBizOrg = (DynamicObject) oldValue;
				changeBizOrg(bizOrg,oldBizOrg);
				break;
			case "org":
				changeOrg(newValue);
				break;
			case "warehouse":
				// The whole change set is passed, and changeWarehouse loops over every entry
				// itself.
				changeWarehouse(valueSet);
				break;
			case "uncontrolledqty":
				// The flag is read back from the model for this row rather than taken from
				// newValue.
				boolean uncontrolledqty =  (Boolean) getModel().getValue("uncontrolledqty", rowIndex);
				this.getView().setEnable(!uncontrolledqty, rowIndex, new String[]{"excessratio"});
				this.getView().setEnable(!uncontrolledqty, rowIndex, new String[]{"shortageratio"});
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Only VMI business types (delivery or return) and the asset business type lead to a
	 * confirmation; any other type, or no type, returns here.
	 */
	private void changeBizType(Object oldValue) {
		boolean bizTypeIsVMI = false;
		boolean bizTypeIsAsset = false;
		IDataModel model = this.getModel();
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		if (bizType == null) {
			return;
		}
		Object bizTypeId = bizType.getPkValue();
		if (bizTypeId.equals(BizTypeConsts.BIZTYPE_MOUT_VMI) || bizTypeId.equals(BizTypeConsts.BIZTYPE_MOUTRETURN_VMI)) {
			bizTypeIsVMI = true;
		}
		if (bizTypeId.equals(BizTypeConsts.BIZTYPE_MROUT_ASSET)) {
			bizTypeIsAsset = true;
		}
		if (!bizTypeIsVMI && !bizTypeIsAsset) {
			return;
		}
		DynamicObject oldBizType = oldValue == null ? null : (DynamicObject) oldValue;
		validateBizTypeAndConfirm(bizTypeIsVMI, bizTypeIsAsset, oldBizType);
	}

	/**
	 * When both flags are set the asset rule takes precedence. Both info builders put alertMsg, so
	 * the unboxing below has a value, and the dialog appears only when something would be cleared.
	 */
	private void validateBizTypeAndConfirm(boolean bizTypeIsVMI, boolean bizTypeIsAsset, DynamicObject oldBizType) {
		Map<Object, Object> confirmInfo = new HashMap<Object, Object>(4);
		if (bizTypeIsAsset) {
			confirmInfo = getEntryIndexMap4Asset(oldBizType);
		} else if (bizTypeIsVMI) {
			confirmInfo = getClearConfirmInfo4VMI(oldBizType);
		}
		boolean alertMsg = (Boolean) confirmInfo.get("alertMsg");
		if (alertMsg) {
			ConfirmCallBackListener cb = new ConfirmCallBackListener("clearSupplierOrEntry", this);
			this.getView().showConfirm(
					ResManager.loadKDString("业务类型切换，将按规则清除供应商或物料信息，是否确认切换？", "ImBillPropChanged_13",
							"scmc-im-formplugin", new Object[0]), null,
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
					SerializationUtils.toJsonString(confirmInfo));
		}
	}

	/**
	 * Flags the supplier for clearing when the current supplier does not have VMI enabled, and
	 * lists rows whose material master lacks enablevmi. alertMsg turns true if either applies.
	 */
	private Map<Object, Object> getClearConfirmInfo4VMI(DynamicObject oldBizType) {
		List<Integer> clearEntryIndexList = new ArrayList<Integer>();
		Map<Object, Object> confirmInfo = new HashMap<Object, Object>(4);
		boolean clearSupplier = checkIfClearSupplier();
		confirmInfo.put("clearSupplier", clearSupplier);
		Map<String, List<Integer>> infoMap = getMaterialIndexInfoMap();
		clearEntryIndexList = infoMap.get("clearEntryIndexList");
		confirmInfo.put("alertMsg", false);
		confirmInfo.put("clearEntryIndexList", clearEntryIndexList);
		confirmInfo.put("oldBizTypeId", oldBizType == null ? null : oldBizType.getPkValue());
		if (clearSupplier || clearEntryIndexList.size() != 0) {
			confirmInfo.put("alertMsg", true);
		}
		return confirmInfo;
	}

	private boolean checkIfClearSupplier() {
		IDataModel model = this.getModel();
		boolean clearSupplier = false;
		DynamicObject supplier = (DynamicObject) model.getValue("supplyowner");
		String supplyownerType = (String) model.getValue("supplyownertype");
		// Only a supplier-type owner is checked; enablevmi is reloaded from the cached supplier
		// record because the bill's reference may not carry that field.
		if (supplier != null && "bd_supplier".equals(supplyownerType)) {
			supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier",
					"id,enablevmi");
			clearSupplier = !supplier.getBoolean("enablevmi");
		}
		return clearSupplier;
	}

	/**
	 * Lists rows whose material master type is not ASSET; rows with no material or no master are
	 * kept.
	 */
	private Map<Object, Object> getEntryIndexMap4Asset(DynamicObject oldBizType) {
		Map<Object, Object> confirmInfo = new HashMap<Object, Object>(4);
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("billentry");
		List<Integer> clearEntryIndexList = new ArrayList<Integer>();
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject materialInfo = (DynamicObject) model.getValue("material", i);
			if (null != materialInfo) {
				DynamicObject material = (DynamicObject) materialInfo.get("masterid");
				String materialtype = material == null ? null : (String) material.get("materialtype");
				if (null != material && !MaterialTypeEnum.ASSET.getValue().equals(materialtype)) {
					clearEntryIndexList.add(i);
				}
			}
		}
		confirmInfo.put("alertMsg", false);
		confirmInfo.put("clearEntryIndexList", clearEntryIndexList);
		confirmInfo.put("oldBizTypeId", oldBizType == null ? null : oldBizType.getPkValue());
		if (clearEntryIndexList.size() != 0) {
			confirmInfo.put("alertMsg", true);
		}
		return confirmInfo;
	}

	/**
	 * Returns a map with one key, clearEntryIndexList: the rows whose material master does not
	 * have enablevmi.
	 */
	private Map<String, List<Integer>> getMaterialIndexInfoMap() {
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("billentry");
		Map<String, List<Integer>> infoMap = new HashMap<String, List<Integer>>(2);
		List<Integer> clearEntryIndexList = new ArrayList<Integer>();
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject materialInfo = (DynamicObject) model.getValue("material", i);
			if (null != materialInfo) {
				DynamicObject material = (DynamicObject) materialInfo.get("masterid");
				if (null != material && !material.getBoolean("enablevmi")) {
					clearEntryIndexList.add(i);
				}
			}
		}
		infoMap.put("clearEntryIndexList", clearEntryIndexList);
		return infoMap;
	}


	private void changeOrg(Object newValue) {
	}

	/**
	 * Copies the header bizorg into the new row's bizorg field and disables location until a
	 * warehouse with locations is chosen.
	 */
	private void initNewEntry(int rowIndex) {
		IDataModel bill = getModel();
		DynamicObject bizorg = (DynamicObject) bill.getValue("bizorg");
		if (bizorg != null) {
			bill.setValue("bizorg", bizorg, rowIndex);
		}
		this.getView().setEnable(Boolean.FALSE, rowIndex,
				new String[] { "location" });
	}

	private void changeWarehouse(ChangeData[] valueSet) {
		for(int i=0;i<valueSet.length;i++){
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			// A reference comparison: any new object instance counts as a change, and the row's
			// location is then cleared.
			if (newValue!=oldValue) {
				int rowindex = valueSet[i].getRowIndex() ;
				// Location is enabled only when the new warehouse has isopenlocation set; a
				// cleared warehouse disables it.
				this.setValue("location", null, rowindex, false);
				if(!CommonUtils.isNull(newValue)){
					boolean isopenlocation = ((DynamicObject)newValue).getBoolean("isopenlocation");
					if(isopenlocation){
						this.getView().setEnable(Boolean.TRUE, rowindex, new String[]{"location"});
					}else{
						this.getView().setEnable(Boolean.FALSE, rowindex, new String[]{"location"});
					}
				}else{
					this.getView().setEnable(Boolean.FALSE, rowindex, new String[]{"location"});
				}
			} 
		}

		
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		IDataModel bill = getModel();
		// Each lookup handled here is a list F7, so the cast gives access to its list filter.
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObject bizOrg = (DynamicObject)bill.getValue("bizorg");
		switch(key){
		case "bizorg":
			bizOrgSelect(e,showParameter,bizOrg);
			break;
		case "warehouse":
			beforeWarehouse(e);
			break;
		case "location":
			beforeLocation(e);
			break;
		case "supplyowner":
			supplyOwnerSelect(e,showParameter);
			break;
		}
	}

	private void supplyOwnerSelect(BeforeF7SelectEvent e,ListShowParameter showParameter) {
		IDataModel model = this.getModel();
		String type = (String) this.getModel().getValue("supplyownertype");
		// With no owner type chosen, the lookup opens without a filter from this method.
		if (StringUtils.isEmpty(type)) {
			return;
		}
		QFilter f = null;
		DynamicObject bizorg = (DynamicObject) model.getValue("bizorg");
		switch (type) {
		case "bos_org":
			if (bizorg == null) {
				// Org, customer and supplier owners all need bizorg and cancel the lookup with a
				// tip when it is missing.
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			} 
			f = new QFilter("id","in",this.getOwnerList());
			// Only the org case sets f; for customer and supplier the list filter below is set to
			// null.
			showParameter.setCustomParam("orgFuncId", "10");
			break;
		case "bd_customer":
			if (bizorg == null) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if (bizorg == null) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			addVMISelect(e);
			break;
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}
	
	
	/**
	 * Adds an enablevmi filter to the supplier lookup when the business type's domain is "6", the
	 * same domain that afterCreateNewData uses to select supplier as owner type.
	 */
	private void addVMISelect(BeforeF7SelectEvent e){
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if (bizType != null) {
			String domain = bizType.getString("domain");
			if ("6".equals(domain)) {
				QFilter q = new QFilter("enablevmi", "=", "1");
				F7Utils.addF7Filter(e, q);
			}
		}
	}

	private void  beforeWarehouse(BeforeF7SelectEvent e){
		IDataModel bill = getModel();
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObject org = (DynamicObject)bill.getValue("bizorg");
		if(org == null){
			this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
			e.setCancel(true);
			return;
		}
		String formId = this.getModel().getDataEntityType().getName();
	    // When the isolation helper reports that it set no filter, the lookup falls back to every
	    // warehouse of bizorg.
	    Boolean result = WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId, org, showParameter);
	    if(!result){
			Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
	    }
	}
	
	/**
	 * The location lookup is cancelled with a tip when the row has no warehouse; otherwise the
	 * helper's filter limits it to that warehouse.
	 */
	private void beforeLocation(BeforeF7SelectEvent e){
		IDataModel bill = getModel();
		int rowIndex = e.getRow();
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse",rowIndex);
		if(CommonUtils.isNull(warehouse)){
			this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
			e.setCancel(true);
		}else{
			QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
			showParameter.getListFilterParameter().setFilter(qFilter1);
		}
	}
	
	/**
	 * Collects the primary keys of each row's location; a null or empty collection gives an empty
	 * list, and each row must have a location.
	 */
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol){
		List<Long> ids = new ArrayList<Long>();
		if(!CommonUtils.isNull(locationCol)&&locationCol.size()!=0){
			for(DynamicObject locDym:locationCol){
				DynamicObject location = locDym.getDynamicObject("location");
				ids.add(Long.valueOf(location.getPkValue().toString()));
			}
		}else{
			return ids;
		}
		return ids;
	}

	
	private void bizOrgSelect(BeforeF7SelectEvent e,ListShowParameter showParameter,
			DynamicObject bizOrg) {
		
		Long[] startedInvOrgsIds = NewInvOrgHelper.getStartedInvOrgsIds();
		// Only inventory orgs that have been started can be picked as bizorg.
		showParameter.getListFilterParameter().setFilter(new QFilter("id","in",startedInvOrgsIds));
		
	}

	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		if("billentry".equals(entryName)){
			// All new rows are initialized first; the ratio enable state is then set from each
			// row's uncontrolledqty.
			for(RowDataEntity rowDataEntity : rowDataEntities){
				int rowIndex = rowDataEntity.getRowIndex();
				initNewEntry(rowIndex);
			}
			for(RowDataEntity rowDataEntity : rowDataEntities){
				int rowIndex = rowDataEntity.getRowIndex();
				boolean uncontrolledqty =  (Boolean) getModel().getValue("uncontrolledqty", rowIndex);
				this.getView().setEnable(!uncontrolledqty, rowIndex, new String[]{"excessratio"});
				this.getView().setEnable(!uncontrolledqty, rowIndex, new String[]{"shortageratio"});
			}
		}
	}

	/**
	 * For draw bills, clearing bizorg is refused and the old id is restored with an error, while a
	 * new org remaps the entries. Otherwise all entries are replaced by one blank row. The default
	 * owner then follows the new org, and a null id leaves the owner as it is.
	 */
	private void changeBizOrg(DynamicObject bizOrg, DynamicObject oldBizOrg) {
		Long bizOrgId = null;
		if (bizOrg != null) {
			bizOrgId = (Long) bizOrg.getPkValue();
		}
		boolean isDraw = isDraw();
		if(isDraw){
			if (null == bizOrg) {
				// Going from no org to no org needs nothing.
				if (oldBizOrg == null) {
					return;
				}
				this.getView().showErrorNotification(ResManager.loadKDString("此单据为下推生成单据，不允许清空库存组织", "MaterialReqBillPlugin_19", "scmc-im-formplugin", new Object[0]));
				this.setValue("bizorg", oldBizOrg.get("id"), false);
			} else {
				dealWithEntry(bizOrgId,oldBizOrg);
			}
		}else{
			getModel().deleteEntryData("billentry");
			getModel().createNewEntryRow("billentry");
		}
		setDefaultOwner(bizOrgId);
	}

	private void setDefaultOwner(Long bizOrgId) {
		// The default owner is set only when the owner type is org; customer or supplier owners
		// are left for the user.
		if (bizOrgId != null) {
			String supplyOwnerType = (String) this.getModel().getValue("supplyownertype");
			if ("bos_org".equals(supplyOwnerType)) {
				Object defaultOwner =  OwnerHelper.getOwnerDefValue(bizOrgId);
				this.getModel().setValue("supplyowner", defaultOwner);
			}
		}
	}

}
