/*
 * Drives the edit form of an inventory inspection bill: it narrows the warehouse and location
 * pickers, copies warehouse and location values into the qualified warehouse and location fields
 * by the header business type number, and toggles fields by the inventory scheme's isoutupdate
 * flag and by business type. On new data and added rows it fills each entry's requirement org,
 * owners and inspection org, where the inspection org comes from an org-relation lookup or from
 * the header org. After the inspection release, adjust-bill and customer return operations it
 * calls a dispatched business service and shows what it returned. It also blocks deleting rows
 * that would leave an upstream inspection demand entry without any linked row.
 */
package kd.scmc.im.formplugin.inspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.consts.InvInspectBillConst;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.FormUtils;

/**
 * 
 * @Description: 检验单
 */
public class InvInspectBillEditPlugin extends ImBillEditPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these six fields get the F7 hook, so beforeF7Select below is reached just for them.
		FormUtils.addF7Listener(this, new String[]{"outwarehouse", "outlocation",
				"qualifiedwarehouse", "unqualifiedwarehouse",
				"qualifiedlocation", "unqualifiedlocation"});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		
		String key = e.getProperty().getName();
		// The cast assumes every picker opened for these fields is a list form.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		ImBillEditHelper helper = new ImBillEditHelper(getView());
		// The billentry current row lets each location picker read the warehouse chosen in the
		// same row.
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
		
		// All three warehouses share one filter, while each location is filtered by the warehouse
		// of its own pair; for example qualifiedlocation is filtered by qualifiedwarehouse, not by
		// outwarehouse.
		switch(key) {
		case "outwarehouse":
		case "qualifiedwarehouse":
		case "unqualifiedwarehouse":
			helper.warehouseSelect(e, showParameter, getModel());
			break;
		case "outlocation":
			helper.locationSelect(e, showParameter, getModel(), 
					rowIndex, "outwarehouse");
			break;
		case "qualifiedlocation":
			helper.locationSelect(e, showParameter, getModel(), 
					rowIndex, "qualifiedwarehouse");
			break;
		case "unqualifiedlocation":
			helper.locationSelect(e, showParameter, getModel(), 
					rowIndex, "unqualifiedwarehouse");
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change is read, and its row index is passed even to header fields such as
		// invscheme, whose handler ignores it.
		int rowIndex = valueSet[0].getRowIndex();
		switch(propName) {
		case "outwarehouse":
			// The inherited handler for outlocation runs first; the copy into the qualified fields
			// afterwards fills them only if qualifiedwarehouse is still empty.
			changeOutWarehouse(valueSet, "outlocation");
			setWareHouseToQualWareHouse(getModel().getEntryRowEntity("billentry", rowIndex),
					rowIndex, "outwarehouse", "outlocation");
			break;
		case "outlocation":
			changeOutLocation(rowIndex);
			break;
		case "warehouse":
			changeWarehouse(rowIndex);
			break;
		case "location":
			changeLocation(rowIndex);
			break;
		case "invscheme":
			handleOutWarehouseVisible();
			break;
		case "entryreqorg":
			changeEntryReqOrg((DynamicObject) valueSet[0].getNewValue(),rowIndex);
			break;
		case "qualifiedwarehouse":
			// The qualified and unqualified warehouses reuse the same inherited handler, each with
			// its own location key.
			changeOutWarehouse(valueSet, "qualifiedlocation");
			break;
		case "unqualifiedwarehouse":
			changeOutWarehouse(valueSet, "unqualifiedlocation");
			break;
		}
	}
	/**
	 * 检验需求组织值改变后设置货主与检验组织
	 * @param newValue	
	 * @param rowIndex
	 */
	private void changeEntryReqOrg(DynamicObject newValue,int rowIndex) {
		// Owners are reset only when their owner type is bos_org; other owner types keep their
		// value, and the defaults come from the inventory scheme service.
		IDataModel model = getModel();
		String inOwnerType = (String) model.getValue("ownertype", rowIndex);
		if("bos_org".equals(inOwnerType)){
			Object defalutOwner = getInvSchemeService().getDefalutOwner(inOwnerType, rowIndex);
			model.setValue("owner", defalutOwner, rowIndex);
		}
		String outOwnerType = (String) model.getValue("outownertype", rowIndex);
		if("bos_org".equals(outOwnerType)){
			Object defaultOutOwner = getInvSchemeService().getDefalutOutOwner(outOwnerType, rowIndex);
			model.setValue("outowner", defaultOutOwner,rowIndex);
		}
		
		//检验组织
		DynamicObject org = (DynamicObject) model.getValue("org");
		// The inspection org is recomputed from the header org and the entry requirement org now
		// on the row.
		setInspectOrg(org, rowIndex);
	}
	
	/**
	 * Shows the outbound warehouse fields and hides generatelot only when the scheme updates
	 * outbound, and the other way round otherwise; with no scheme nothing changes.
	 */
	private void handleOutWarehouseVisible() {
		
		// 单据头
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (scheme == null) { return; }
		boolean isOutUpdate = scheme.getBoolean("isoutupdate");
		
		this.getView().setVisible(isOutUpdate, new String[]{"outwarehouse", "outlocation"});
		this.getView().setVisible(!isOutUpdate, new String[]{"generatelot"});
		
		// 单据体
		if (!isOutUpdate) {
			// When outbound is off, every row's outbound warehouse and location is cleared so the
			// hidden fields keep no value.
			DynamicObjectCollection entryEntityList = getModel().getEntryEntity("billentry");
			for (int i = 0; i < entryEntityList.size(); i++) {
				getModel().setValue("outwarehouse", null, i);
				getModel().setValue("outlocation", null, i);
			}
		}
	}
	
	/**
	 * @Description: 出库仓位值改变，触发合格仓位 
	 */
	private void changeOutLocation(int rowIndex) {
		// 业务类型为：430、采购、销售
		HashSet<String> bizTypes = new HashSet<String>(8);
		// The set joins number 430 with the purchase and sale sets; 8 is only the initial
		// capacity.
		bizTypes.add("430");
		bizTypes.addAll(InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET);
		bizTypes.addAll(InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET);
		boolean isSet = this.isSetLocation(bizTypes);
		setQualifiedLocation("outwarehouse", "outlocation", rowIndex, isSet);
	}
	
	/**
	 * @Description: 仓库值改变时，触发合格仓库
	 * @param rowIndex
	 */
	private void changeWarehouse(int rowIndex) {
		
		// Only sale return business types copy warehouse and location into empty qualified fields;
		// a missing business type does nothing.
		DynamicObject bizType = getBill().getDynamicObject("biztype");
		if (bizType == null) { return; }
		String number = bizType.getString("number");
		if (InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(number)) {
			DynamicObject entry = getModel().getEntryRowEntity("billentry", rowIndex);
			setWareHouseToQualWareHouse(entry, rowIndex, "warehouse", "location");
		}
	}
	
	/**
	 * @Description: 仓位值改变时，触发合格仓位
	 * @param rowIndex
	 */
	private void changeLocation(int rowIndex) {
		// 业务类型为：客户退货
		HashSet<String> bizTypes = new HashSet<String>(4);
		// Unlike changeOutLocation, only sale return types pass here.
		bizTypes.addAll(InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET);
		boolean isSet = this.isSetLocation(bizTypes);
		setQualifiedLocation("warehouse", "location", rowIndex, isSet);
	}
	
	/**
	 * @Description: 判断是否需要设置仓位
	 */
	private boolean isSetLocation(HashSet<String> numSet) {
		// Returns true only when a business type is set and its number is in the given set.
		DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
		if (bizType == null) { return false; }
		String number = bizType.getString("number");
		if (numSet.contains(number)) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * @Description: 设置合格品仓位
	 */
	private void setQualifiedLocation(String whKey, String locKey, int rowIndex, boolean isSet) {
		// Fills qualifiedlocation only when qualifiedwarehouse is set, qualifiedlocation is empty
		// and the source warehouse has the same key as qualifiedwarehouse. Example: outwarehouse
		// W1, qualifiedwarehouse W1, outlocation L3 gives qualifiedlocation L3; with
		// qualifiedwarehouse W2 nothing changes.
		if (!isSet) { return; }
		
		DynamicObject entry = getModel().getEntryRowEntity("billentry", rowIndex);
		
		DynamicObject wareHouse = entry.getDynamicObject(whKey);
		if (wareHouse == null) { return; }
		
		DynamicObject qualifiedWareHouse = entry.getDynamicObject("qualifiedwarehouse");
		DynamicObject qualifiedLocation = entry.getDynamicObject("qualifiedlocation");
		
		if (qualifiedWareHouse != null && qualifiedLocation == null) {
			if (wareHouse.getPkValue().equals(qualifiedWareHouse.getPkValue())) {
				DynamicObject location = entry.getDynamicObject(locKey);
				// The source location is copied as it is, so an empty source location leaves
				// qualifiedlocation empty.
				getModel().setValue("qualifiedlocation", location, rowIndex);
			} 
		} else {
			return;
		}
	}
	
	@Override
	protected void handleVisible() {
		// Same toggles as handleOutWarehouseVisible but without clearing rows; with no scheme the
		// early return also skips the quantity visibility below.
		super.handleVisible();
		DynamicObject invScheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (invScheme == null) { return; }
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		this.getView().setVisible(!isOutUpdate, new String[]{"generatelot"});
		this.getView().setVisible(isOutUpdate, new String[]{"outwarehouse", "outlocation"});
		
		// 根据业务类型处理数量字段可见性
		this.handleQtyVisibleByBizType();
	}
	
	/**
	 * 设置面板部分字段是否必录
	 * @param view
	 * @param isMustInput
	 * @param keys
	 */
	@SuppressWarnings("unused")
	private void setMustInput(IFormView view, boolean isMustInput, String... keys) {
		// Keys with no matching control on the view are skipped.
		for(String key:keys) {
			FieldEdit control = (FieldEdit) view.getControl(key);
			if(control != null)
				control.setMustInput(isMustInput);
		}
	}
	
	/**
	 * 根据业务类型处理可见性
	 */
	private void handleQtyVisibleByBizType() {
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		// A missing business type becomes an empty number so the lookups below need no null check.
		String number = bizType == null ? "" : bizType.getString("number");
		boolean isMatSale = false, qtyVisible = false;
		
		// 是否为销售业务
		isMatSale = InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(number);
		
		// Example: a purchase type number is neither 430 nor sale, so both the recheck and the
		// inventory quantity fields are hidden; a sale number shows both groups.
		if ("430".equals(number) || isMatSale) {
			qtyVisible = true;
		}
		// 复验数量:销售业务时可见，其他业务不可见
		this.getView().setVisible(isMatSale, 
				new String[]{"checkagainbaseqty", "checkagainqty", "checkagainbaseqty", "checkagainqty"});
		
		// 只有业务类型430、销售业务可见
		this.getView().setVisible(qtyVisible, 
				new String[]{"qualifiedinvbaseqty", "qualifiedinvqty", "unqualifiedinvbaseqty", 
						"unqualifiedinvqty", "qualremaininvbaseqty", "qualremaininvqty", 
						"unqualremaininvbaseqty", "unqualremaininvqty"});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		// On load, rows get default qualified fields: purchase and sale types take the outbound
		// warehouse and location, sale return types take warehouse and location, and other types
		// are left as they are.
		DynamicObject invInspect = this.getModel().getDataEntity();
		DynamicObject bizType = invInspect.getDynamicObject("biztype");
		if (bizType == null) { return; }
		String number = bizType.getString("number");
		
		// 合格品仓库为空时，按业务类型将分录的仓库与仓位带入合格品仓库与仓位
		DynamicObjectCollection billEntry = invInspect.getDynamicObjectCollection("billentry");
		for (int i = 0; i < billEntry.size(); i++) {
			DynamicObject entry = billEntry.get(i);
			if (InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET.contains(number) 
					|| InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(number)) {
				setWareHouseToQualWareHouse(entry, i, "outwarehouse", "outlocation");
			} else if (InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(number)) {
				setWareHouseToQualWareHouse(entry, i, "warehouse", "location");
			}
		}
	}
	
	/**
	 * @Description: 设置合格品仓库与仓位
	 * @param entry
	 * @param i
	 * @param wareHouse
	 * @param location
	 */
	private void setWareHouseToQualWareHouse(DynamicObject entry, Integer i, String wareHouse, String location) {
		// An existing qualified warehouse is never overwritten; the location is copied only
		// together with a newly set warehouse and only into an empty qualified location.
		DynamicObject wareHouseObj = entry.getDynamicObject(wareHouse);
		DynamicObject qualifiedWareHouse = entry.getDynamicObject("qualifiedwarehouse");
		if (wareHouseObj != null && qualifiedWareHouse == null) {
			this.getModel().setValue("qualifiedwarehouse", 
					wareHouseObj, i);
			// 合格品仓位
			DynamicObject locationObj = entry.getDynamicObject(location);
			DynamicObject qualLocation = entry.getDynamicObject("qualifiedlocation");
			if (locationObj != null && qualLocation == null) {
				this.getModel().setValue("qualifiedlocation", 
						locationObj, i);
			}
		} 
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The requirement org is filled first because setInspectOrg reads entryreqorg from each
		// row.
		super.afterCreateNewData(e);
		// 初始化检验需求组织
		this.initEntryReqOrg();
		// 初始化检验组织
		initInspectOrg();
		
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Location editability is refreshed for each inserted row from that row's warehouses.
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		for (RowDataEntity row : rowDataEntities) {
			int insertRow = row.getRowIndex();
			ImBillEditHelper helper = new ImBillEditHelper(this.getView());
			helper.updateEnableLocation("outlocation", 
					(DynamicObject) getModel().getValue("outwarehouse", insertRow),insertRow);
			helper.updateEnableLocation("qualifiedlocation",
					(DynamicObject) getModel().getValue("qualifiedwarehouse", insertRow),insertRow);
			helper.updateEnableLocation("unqualifiedlocation", 
					(DynamicObject) getModel().getValue("unqualifiedwarehouse", insertRow),insertRow);
		}
		// Both initializers walk every row, not only the inserted ones; initEntryReqOrg touches
		// only empty requirement orgs, but initInspectOrg recomputes insporg on all rows.
		this.initEntryReqOrg();
		// 初始化检验组织
		initInspectOrg();
	}
	
	/**
	 * @description 业务类型为430时，以库存组织填充为空的检验需求组织
	 */
	private void initEntryReqOrg() {
		// Runs only for business type 430: each row with an empty requirement org gets the header
		// org, then owners and inspection org are cascaded through changeEntryReqOrg.
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		if(bizType == null)
			return;
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		String number = bizType.getString("number");
		
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject entryReqOrg = entry.getDynamicObject("entryreqorg");
			if("430".equals(number) && entryReqOrg ==null){
				getModel().setValue("entryreqorg", org, i);
				changeEntryReqOrg(org, i);
			}
		}
	}
	
	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		// Only a scheme numbered 410 is toggled: its invscheme field is locked when isDraw is true
		// and editable otherwise.
		Object invscheme = getModel().getValue("invscheme");
		if(invscheme == null){
			return;
		}
		
		String number = ((DynamicObject)invscheme).getString("number");
		if("410".equals(number)){// 检验方案编码为410时，非下推才可编辑检验方案字段
			getView().setEnable(!isDraw, new String[]{"invscheme"});
		}
	}
	
	/**
	 * @Description: 刷新分录仓位可编辑性，采购业务时锁定货主
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		
		// Without a business type the owner fields are not locked.
		Object bizType = this.getModel().getValue("biztype");
		// Without a business type the owner fields are not locked.
		String number = bizType == null ? "" : ((DynamicObject) bizType).getString("number");
		
		IFormView view = this.getView();
		List<RowDataEntity> entities = e.getRows();
		
		ImBillEditHelper helper = new ImBillEditHelper(view);
		for (int i = 0; i < entities.size(); i++) {
			RowDataEntity row = entities.get(i);
			DynamicObject entry = (DynamicObject) row.getDataEntity();
			
			// Each bound row gets its three location fields enabled or disabled from the matching
			// warehouse values.
			helper.updateEnableLocation("outlocation", 
					entry.getDynamicObject("outwarehouse"), row.getRowIndex());
			helper.updateEnableLocation("qualifiedlocation",
					entry.getDynamicObject("qualifiedwarehouse"), row.getRowIndex());
			helper.updateEnableLocation("unqualifiedlocation", 
					entry.getDynamicObject("unqualifiedwarehouse"), row.getRowIndex());
			// Purchase types lock owner and outowner per row; other types are not re-enabled here.
			if (InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET.contains(number)) {
				// 采购业务，货主不允许编辑
				view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[]{"owner", "outowner"});
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e)
	{
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		String message = (String) e.getCustomVaule();
		// The custom value is read as the service's JSON message and handed on to the result tab.
		if ("bar_inspectionrelease".equals(callBackId)) {//检验放行回调
			judgeToSuccessPage(message);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e){
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// The three keys share one path; a failed operation stops before any service call.
		switch (operateKey) {
		case "inspectionrelease":	//检验放行
		case "waitauditadjustbill": // 转入库调整单
		case "customer_return": // 客户退货
			if (!e.getOperationResult().isSuccess()) {
				return;
			}
			//处理联动下推并显示结果
			handleUnionPush(operateKey);
		}
		
	}
	
	/**
	 * 处理联动下推并显示结果
	 * @param operateKey
	 */
	private void handleUnionPush(String operateKey){
		// The same guard as in afterDoOperation, so other keys do nothing here.
		if("inspectionrelease".equals(operateKey) 
				|| "waitauditadjustbill".equals(operateKey) 
				|| "customer_return".equals(operateKey)){
			String entityId = getView().getEntityId();
			List<Long> ids = new ArrayList<>();
			DynamicObject dataEntity = this.getModel().getDataEntity();
			ids.add(dataEntity.getLong("id"));
			// The service gets a list with this bill's id, the form entity id and the operation
			// key, and is expected to return JSON with fail and success arrays.
			String message = (String) DispatchServiceHelper.invokeBizService("mpscmm", "msisv", 
					"IsvIntegrationService", "process", new Object[] { ids, entityId, operateKey });
			JSONObject param = JSON.parseObject(message);
			JSONArray failArray = param.getJSONArray("fail");
			JSONArray successArray = param.getJSONArray("success");
			//检测是否有失败的
			if (CollectionUtils.isNotEmpty(failArray))
			{
				StringBuilder failSb = new StringBuilder();
				for (int i = 0; i < failArray.size(); i++) {
					String failStr = failArray.getString(i);
					// Blank failure entries are skipped, and each kept one is ended with a
					// newline.
					if(StringUtils.isNotEmpty(failStr))
						failSb.append(failStr).append("\n");
				}
				String btnMsg = "1";
				if (CollectionUtils.isNotEmpty(successArray)) { // 部分成功
					btnMsg = "2";
				}
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("im_union_push_msg");
				formShowParameter.getCustomParams().put("messageDetail", failSb.toString());
				formShowParameter.getCustomParams().put("btnMsg", btnMsg);
				formShowParameter.getCustomParams().put("message", message);
				// Closing the modal reports back under the bar_inspectionrelease id.
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_inspectionrelease"));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
			} else if(CollectionUtils.isEmpty(successArray)) {
				// 没有处理的单据
				String msg = ResManager.loadKDString("操作成功。", "InvInspectBillEditPlugin_1", "scmc-im-formplugin", new Object[0]);
				this.getView().showSuccessNotification(msg);
			} else {
				this.judgeToSuccessPage(message);
			}
		}
	}
	
	private void judgeToSuccessPage(String message) {	
		// Opens a new main tab and passes it the raw service message.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("im_union_push_target");
		showParameter.setCustomParam("message", message);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
        // Applies only when the first row's source entity is one of the three upstream bills; the
        // check compares the distinct non-zero demand entry ids before and after the deletion.
        int[] rowIndexs = e.getRowIndexs();
        DynamicObjectCollection entryList = this.getModel().getEntryEntity("billentry");
        if (entryList.isEmpty()) {
            return;
        }
        String srcBillEntity = entryList.get(0).getString("srcbillentity");

        Set<Long> oldIdSet = new HashSet<>();
        if ("im_purreceivebill".equals(srcBillEntity) || "sm_delivernotice".equals(srcBillEntity)
                || "sm_returnapply".equals(srcBillEntity)) {
            for (DynamicObject entry : entryList) {
                long srcEntryId = entry.getLong("inspectdemandbillentryid");
                if(srcEntryId != 0) {
                    oldIdSet.add(srcEntryId);
                }
            }
            Set<Integer> indexSet = new HashSet<>(rowIndexs.length);
            for (int index : rowIndexs) {
                // Row indexes start at 0 while seq is matched against index + 1, so seq is taken
                // as one-based and in row order.
                indexSet.add(index + 1);
            }
            Set<Long> lastIdSet = new HashSet<>();
            for (DynamicObject entry : entryList) {
                int seq = entry.getInt("seq");
                if (!indexSet.contains(seq)){
                    long srcEntryId = entry.getLong("inspectdemandbillentryid");
                    if(srcEntryId != 0) {
                        lastIdSet.add(srcEntryId);
                    }
                }
            }

            // The remaining ids are a subset of all ids, so a smaller set means some upstream
            // entry would lose its last linked row. Example: rows 1 and 2 link to 55 and row 3 to
            // 56; deleting row 2 leaves {55, 56} and is allowed, deleting row 3 leaves {55} and is
            // blocked.
            if (oldIdSet.size() != lastIdSet.size()) {
                StringBuilder msg = new StringBuilder();
                for (int index : rowIndexs) {
                    // Only deleted rows whose demand entry id no longer appears elsewhere are
                    // listed, each with its upstream seq.
                    long srcEntryId = (Long) this.getModel().getValue("inspectdemandbillentryid", index);
                    if (!lastIdSet.contains(srcEntryId)) {
                        long srcEntrySeq = (Long) this.getModel().getValue("srcbillentryseq", index);
                        msg.append(ResManager.loadKDString("第{0}行分录与上游第{1}行分录匹配，不允许删行。", "InvInspectBillEditPlugin_3",
                                "scmc-im-formplugin", new Object[] {(index + 1), srcEntrySeq})).append("\n");
                    }
                }
                getView().showErrorNotification(msg.toString());
                // Cancelling keeps every row, including any selected rows that were not listed.
                e.setCancel(true);
            }
        }
	}
	
	/**
	 * 初始化检验组织
	 */
	private void initInspectOrg() {
		// Uses the header org for every row, so a header org change needs this pass again to
		// update insporg.
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			 setInspectOrg(org, i);
		}
	}

	private void setInspectOrg(DynamicObject org, int i) {
		// insporg is cleared first so a row with neither org ends with it empty.
		getModel().setValue("insporg", null, i);
		 DynamicObject entry = getModel().getEntryRowEntity("billentry", i);
		 DynamicObject entryReqOrg = entry.getDynamicObject("entryreqorg");
		 //检验需求组织与库存组织均为空时不处理
		 if(entryReqOrg == null && org == null)
			 return;
		 
		 // The default delegated org of the requirement org wins; if there is none, the header org
		 // is used only when checkOrgFunction with 06 accepts it.
		 Long defaultToOrgId = null;
		 if(entryReqOrg != null)
			 defaultToOrgId = getDefaultToOrg((Long) entryReqOrg.getPkValue());
		 //检验需求组织存在默认委托组织
		 if(defaultToOrgId != null){
			 // 检验组织根据检验需求组织而定
			 getModel().setValue("insporg", defaultToOrgId, i); 
		 }else {
			 //根据库存组织控制检验组织
			 if(org != null &&
					 OrgUnitServiceHelper.checkOrgFunction((Long) org.getPkValue(), "06"))
				 getModel().setValue("insporg", org.getPkValue(), i);  
		 }
	}
	
	private Long getDefaultToOrg(Long entryReqOrg) {
		// Returns the first relation entry flagged isDefault with a non-null orgId, converting
		// non-Long ids through their text; returns null when no entry qualifies.
		Map<String, Object> delegation = getDelegationOrgList(entryReqOrg);
		List<Map<String, Object>> detailList = (List<Map<String, Object>>) delegation.get("data");
		for (Map<String, Object> detailMap : detailList) 
		{
			Boolean isDefault = (Boolean)detailMap.get("isDefault");
			Object orgId = detailMap.get("orgId");
			if(isDefault && orgId != null){
				return (orgId instanceof Long) ? (Long) orgId : Long.valueOf(orgId.toString());
			}
		}
		return null;
	}

	private Map<String, Object> getDelegationOrgList(Long orgId) 
	{
		// Builds a relation query for the given org with view type 06 and direction toorg; the map
		// returned carries the relation list under data.
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setToViewType("06");
		param.setDirectViewType("toorg");	// 获取被委托组织
		return OrgUnitServiceHelper.getOrgRelation(param);
	}
}
