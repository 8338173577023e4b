/*
 * Edit-form plugin for a transfer application bill. It defaults and clears the outgoing and
 * incoming organisation, keeper, owner, warehouse and location fields on each entry row. It reacts
 * when those fields change, limits the F7 selection lists, and switches fields on or off by bill
 * status and operation. afterCreateNewData and afterAddRow seed rows through initEntryRow,
 * dealOwner and dealInOwner. propertyChanged then cascades each edit: organisation to keeper,
 * owner and warehouse, and warehouse to location. isDrawByBOTP, which reads the first row's link
 * collection, decides between full re-initialisation and the narrower BOTP path, and whether
 * addrow stays locked.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.formplugin.ImApplyBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * @描述：调拨申请单编辑界面插件
 */
public class TransApplyBill extends ImApplyBillEditPlugin {

    /**
     * Only fields registered here, plus any the superclass registers, reach the beforeF7Select
     * override below; the owner and location keys fall through there to the superclass handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, new String[] { "inwarehouse", "inlocation", "warehouse", "location", "inorg", "outorg", "owner" ,"inowner"});
    }

    /**
     * Works only on entry row 0. It sets the VMI types, then defaults the organisations through
     * initEntryRow, then derives both owners from whatever organisations that step left on the
     * row.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取申请组织
        bill = getBill(true);
        DynamicObject applyOrg = bill.getDynamicObject("org");
        // Without an applying organisation the method stops here, so row 0 gets neither the VMI
        // types nor the organisation defaults.
        if (null == applyOrg) {
            return;
        }

        DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
        // A business type whose domain is "6" (the VMI case also handled in afterAddRow) makes row
        // 0 supplier-owned on the outgoing side and organisation-owned on the incoming side. Row 0
        // also gets the inventory type whose number is "113".
        if(bizType != null &&"6".equals(bizType.get("domain"))){
        	DynamicObject VMIInvType = BusinessDataServiceHelper.loadSingleFromCache("bd_invtype", "number", new QFilter("number", "=", "113").toArray());
			this.getModel().setValue("ownertype", "bd_supplier", 0);
			this.getModel().setValue("inownertype", "bos_org", 0);
			this.getModel().setValue("invtype", VMIInvType, 0);
        }
		
		
        // 业务类型
        String transType = bill.getString("transtype");
        // 判断组织是否已启用核算组织
        boolean isStartInv = NewInvOrgHelper.isStartInv((Long) applyOrg.getPkValue());

        // isStartInv comes from the applying organisation and tells initEntryRow whether it may
        // copy that organisation into outorg and inorg when the transfer type is "A".
        this.initEntryRow(transType, 0, isStartInv);
        
        //处理转出/转入所有者
		DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg", 0);
		DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg", 0);
		// The organisations are read after initEntryRow because it may have filled them with the
		// applying organisation or cleared them. dealOwner does nothing on null, while dealInOwner
		// clears inowner on null.
		this.dealOwner(outOrg, 0);//处理转出所有者
		this.dealInOwner(inOrg, 0);//处理转入所有者
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
    
    @Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		//closestatus disabled申请单 / unclosestatus 启用申请单
		String key = e.getOperateKey();
		// bar_closestatus locks fields only when the status is "D" (see disableAll). The three
		// reopening operations share one branch: they unlock the fields, then run the inherited
		// handleEnable. Any other key changes nothing.
		switch(key) {
			case "bar_closestatus":
				this.disableAll();
				break;
			case "bar_unclosestatus":
			case "unsubmit":
			case "unaudit":
				this.enableAll();
				this.handleEnable();
				break;
		}
	}

    /**
	 * 状态为D时，设置字段不可用
	 */
	private void disableAll() {
		// Does nothing unless billstatus is "D". It is called both after the close operation and
		// when a "D" bill is bound in afterBindData.
		Object billstatus = this.getModel().getValue("billstatus"); 
		if("D".equals(billstatus)) {
			getView().setEnable(Boolean.valueOf(false),
					new String[] { "billentry", "org", "biztype", "transtype","biztime", "applyuser", "settlecurrency", "comment", "applydept", "applyuser", "addrow", "deleterow","fillbatch","attachmentpanel" });
		}
	}

	//恢复到操作前的状态
	private void enableAll() {
		// The unlock list leaves out org and biztype, so those keep whatever setEnable4IsDraw
		// decided for them.
		getView().setEnable(Boolean.valueOf(true),
				new String[] { "billentry", "transtype", "biztime","applyuser", "settlecurrency", "comment", "applydept", "applyuser", "addrow", "deleterow","fillbatch","attachmentpanel" });
		// 根据是否拉单显示
		if (isDrawByBOTP()) {
			// This must follow the blanket unlock above; otherwise a bill drawn through BOTP would
			// get its add-row button back.
			getView().setEnable(Boolean.valueOf(false), new String[] { "addrow" });
		}
	}

	@Override
    protected void setEnable4IsDraw(boolean isDraw) {
        // A drawn document keeps its org, business type and bill type locked; a hand-made one
        // leaves them editable.
        super.setEnable4IsDraw(isDraw);
        IFormView view = this.getView(); // 申请组织
        view.setEnable(Boolean.valueOf(!isDraw), new String[] { "org", "biztype", "billtype" });
    }

    @Override
    protected void setEntryOtherEnable(DynamicObject billEntry, int rowIndex) {
        // inlocation is editable only when the row's inwarehouse has isopenlocation set, and is
        // locked when there is no inwarehouse. inorg is editable only when the transfer type is
        // "B".
        super.setEntryOtherEnable(billEntry, rowIndex);
        DynamicObject warehouse = billEntry.getDynamicObject("inwarehouse");
        if (warehouse != null) {
            boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
            this.getView().setEnable(Boolean.valueOf(isOpenLocation), rowIndex, new String[] { "inlocation" });
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "inlocation" });
        }

        // 如果是跨组织调拨，则 转入组织
        String transType = this.getModel().getDataEntity().getString("transtype");
        this.getView().setEnable(Boolean.valueOf("B".equals(transType)), rowIndex, new String[] { "inorg" });
    }

    @Override
    protected void setEntryRowEnable4IsDraw(int index, boolean isDraw) {
        super.setEntryRowEnable4IsDraw(index, isDraw);
    }

    /**
     * 描述：初始化单据行
     * 
     * @param transType 业务类型
     * @param row 行号
     * @param isStartInv 申请组织是否已启用
     */
    private void initEntryRow(String transType, int row, boolean isStartInv) 
    {
    	// A negative row or a null transfer type leaves the row untouched, enable states included.
    	if(row < 0)
    	{
            return;
    	}
    	if(null == transType)
    	{
        	return;
    	}
           // The applying organisation is re-read from the model rather than passed in, so callers
           // only supply the row, type and start flag.
           DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org"); 
           // 当申请组织已启用且业务类型为A时，默认带出转入组织和转出组织
           if (isStartInv && ("A".equals(transType))) 
           {
               // Type "A" with a started organisation copies the applying organisation into both
               // outorg and inorg. Each keeper is then filled with its key only when that keeper's
               // type is bos_org; any other keeper type keeps its current value.
               this.getModel().setValue("outorg", applyOrg == null?null:applyOrg , row);
               this.getModel().setValue("inorg", applyOrg == null?null:applyOrg, row);
               
               Object inkeeperType = this.getModel().getValue("inkeepertype", row);
               if("bos_org".equals(inkeeperType))
               {
               	this.getModel().setValue("inkeeper",applyOrg == null?null: applyOrg.getPkValue(), row);
               }
               
               Object keeperType = this.getModel().getValue("keepertype", row);
               if("bos_org".equals(keeperType))
               {
               	this.getModel().setValue("keeper", applyOrg == null?null:applyOrg.getPkValue(), row);
               }
		} 
	else 
           {
			// Every other case clears both organisations and both keepers. It also locks the
			// warehouse, inwarehouse and inowner fields, which the outorg and inorg change
			// handlers unlock again once an organisation is picked.
			this.getModel().setValue("outorg", null, row);
			this.getModel().setValue("inorg", null, row);
			// 增加关系人清空
			this.getModel().setValue("inkeeper", null, row);
			this.getModel().setValue("keeper", null, row);
			this.getView().setEnable(Boolean.FALSE, row,
					new String[] { "warehouse", "inwarehouse", "inowner" });
           }
           // Applies in both branches: inorg can be edited only for type "B".
           this.getView().setEnable(Boolean.valueOf("B".equals(transType)), row, new String[] { "inorg" });
           
           // Both locations start locked; dealLoaction unlocks them later when a warehouse with
           // isopenlocation is chosen.
           this.getView().setEnable(Boolean.FALSE, row, new String[] { "location" });
           this.getView().setEnable(Boolean.FALSE, row, new String[] { "inlocation" });
          
    }

    /**
     * 描述：所有者类型为组织时，按转出组织带出转出所有者
     */
    private void dealOwner(DynamicObject org, int rowIndex) {
        // A null organisation leaves the owner as it is (dealInOwner clears instead). The owner is
        // filled from OwnerHelper's default only when the row's ownertype is bos_org.
        if (org == null) {
            return;
        }
        Object OwnerType = this.getModel().getValue("ownertype", rowIndex);
        if ("bos_org".equals(OwnerType)) {
            Object ownerID = OwnerHelper.getOwnerDefValue((Long) org.getPkValue());
            this.getModel().setValue("owner", ownerID, rowIndex);
        }
    }

    /**
     * 描述：按转入组织处理转入所有者
     */
    private void dealInOwner(DynamicObject org, int rowIndex) {
        // A null incoming organisation clears inowner whatever the row's inownertype is.
        if (org == null) {
            this.getModel().setValue("inowner", null, rowIndex);
            return;
        }
        // ownerID stays 0L when the header has no billtype, and processTransBill still runs with
        // that value.
        Long ownerID = 0L;
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        if (org != null && billType != null) {
            ownerID = (Long) OwnerHelper.getOwnerDefValue((Long) org.getPkValue());
        }
        this.processTransBill(ownerID, billType, rowIndex);
    }

    /**
     * 描述：转入所有者类型为组织时，按业务类型设置转入所有者；行号为-1时处理所有行
     */
    private void processTransBill(Long ownerID, DynamicObject billType, int rowIndex) {
        // Nothing happens unless the row's inownertype is bos_org.
        Object inOwnerType = this.getModel().getValue("inownertype", rowIndex);
        if (!"bos_org".equals(inOwnerType)) {
            return;
        }
        String transType = this.getModel().getDataEntity().getString("transtype");
        // For type "A" the owner passed in is written as is. A rowIndex of -1 writes it to every
        // entry row. Because changeOutOrg calls through here with the outgoing organisation, type
        // "A" rows take that organisation's default owner as inowner.
        if ("A".equals(transType)) {
            if (rowIndex != -1) {
                this.getModel().setValue("inowner", ownerID, rowIndex);
            } else {
                int rows = this.getModel().getEntryRowCount("billentry");
                for (int i = 0; i < rows; i++) {
                    this.getModel().setValue("inowner", ownerID, i);
                }
            }
        } else {
            // For other types the passed owner is ignored and recomputed from the row's own inorg.
            // Nothing is written when inorg or billtype is missing, or when rowIndex is -1.
            ownerID = 0L;
            DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg", rowIndex);
            if (CommonUtils.isNull(inOrg) || CommonUtils.isNull(billType)) {
                return;
            }
            ownerID = (Long) OwnerHelper.getOwnerDefValue((Long) inOrg.getPkValue());
            if (rowIndex != -1) {
                this.getModel().setValue("inowner", ownerID, rowIndex);
            }
        }
    }

    /**
     * 描述：初始化单据行（BOTP下推的单据）
     * 
     * @param transType 业务类型
     * @param row 行号
     * @param isStartInv 申请组织是否已启用
     */
    private void initEntryRowByBotp(String transType, int row, boolean isStartInv) 
    {
    	// Same guards as initEntryRow, but it changes only the outgoing side. inorg, the incoming
    	// enable states and both locations are left as the drawn document brought them.
    	if(row < 0)
    	{
            return;
    	}
    	if(null == transType)
    	{
        	return;
    	}
           DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org"); 
           // 当申请组织已启用且业务类型为A时，默认带出转出组织
           if (isStartInv && ("A".equals(transType))) 
           {
               this.getModel().setValue("outorg", applyOrg == null?null:applyOrg , row);
               Object inkeeperType = this.getModel().getValue("inkeepertype", row);
               if("bos_org".equals(inkeeperType))
               {
               	this.getModel().setValue("inkeeper",applyOrg == null?null: applyOrg.getPkValue(), row);
               }
               
               Object keeperType = this.getModel().getValue("keepertype", row);
               if("bos_org".equals(keeperType))
               {
               	this.getModel().setValue("keeper", applyOrg == null?null:applyOrg.getPkValue(), row);
               }
		} 
	else 
           {
			// When the defaults do not apply, only outorg and the keepers are cleared, and only
			// the outgoing warehouse is locked.
			this.getModel().setValue("outorg", null, row);
			// 增加关系人清空
			this.getModel().setValue("inkeeper", null, row);
			this.getModel().setValue("keeper", null, row);
			this.getView().setEnable(Boolean.FALSE, row, new String[] { "warehouse" });
           }
    }

    /**
     * 描述：申请部门->获取该部门下所有申请人
     */
    private void applyDeptChanged() {
        // The applying user comes from the users whose department entries include the chosen
        // department. It is the current user when found among them, otherwise one of the others.
        // No department, or no users for it, clears the field.
        IDataModel model = this.getModel();
        DynamicObject applyDept = (DynamicObject) model.getValue("applydept");
        if (applyDept == null) {
            model.setValue("applyuser", null);
            return;
        }
        // 获取当前部门下所有用户
        QFilter qFilter = new QFilter("entryentity.dpt", "=", applyDept.getPkValue());
        // The map is keyed by user primary key, so the key's string form is compared with the
        // request's user id string.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", qFilter.toArray());
        if (userMap == null || userMap.size() == 0) {
            model.setValue("applyuser", null);
            return;
        }

        // 获取当前用户
        String userId = RequestContext.get().getUserId();

        DynamicObject toUser = null;

        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
            String userIdTmp = userEntry.getKey().toString();
            if (userId.equals(userIdTmp)) {
                toUser = userEntry.getValue();
                break;
            }
        }

        if (toUser == null) {
            // Which user this fallback picks depends on the map's iteration order.
            toUser = userMap.entrySet().iterator().next().getValue();
        }

        model.setValue("applyuser", toUser);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // Only additions to billentry are handled; other entries get just the superclass
        // behaviour.
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            // The inventory type is loaded once, before the loop, and shared by every added row.
            DynamicObject VMIInvType = BusinessDataServiceHelper.loadSingleFromCache("bd_invtype", "number", new QFilter("number", "=", "113").toArray());
			// Each added row is initialised on its own. Unlike afterCreateNewData, a missing
			// applying organisation does not stop the work: isStartInv is simply false, so
			// initEntryRow takes its clearing branch.
			for (RowDataEntity row : rows) {
				// 业务类型
				String transType = this.getModel().getDataEntity().getString("transtype");
				// 申请组织
				DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
				// 判断组织是否已启用核算组织
				boolean isStartInv = applyOrg != null && NewInvOrgHelper.isStartInv((Long) applyOrg.getPkValue());
				this.initEntryRow(transType, row.getRowIndex(), isStartInv); // 初始化调拨申请单明细
                // The outgoing owner is derived only when initEntryRow left an outgoing
                // organisation on the row, which happens for type "A" with a started organisation.
                DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg", row.getRowIndex());
                if(! CommonUtils.isNull(outOrg))
                {
                	this.dealOwner(outOrg, row.getRowIndex());//处理转出所有者	
                }
			
                // VMI业务：设置库存类型和所有者类型
				DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
				// The VMI types are written after the initialisation and owner steps for the row.
				if (bizType != null && "6".equals(bizType.get("domain"))) {
	                this.getModel().setValue("invtype", VMIInvType, row.getRowIndex());
					this.getModel().setValue("ownertype", "bd_supplier", row.getRowIndex());
					this.getModel().setValue("inownertype", "bos_org", row.getRowIndex());

				}
			}
            // Only the last entry row gets its incoming owner processed. Example: adding two rows
            // to a three-row entry gives rowCount 5 and curIndex 4, so the added row at index 3 is
            // not handled here.
            int rowCount = this.getModel().getEntryRowCount("billentry");
            int curIndex = rowCount - 1;
            DynamicObject org = (DynamicObject) this.getModel().getValue("inorg", curIndex);
            this.dealInOwner(org, curIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Each entry of the change set is handled on its own row, as a batch fill changes several.
        for (ChangeData changeSet : e.getChangeSet()) {
            Object newValue = changeSet.getNewValue();
            Object oldValue = changeSet.getOldValue();
            // A change is skipped only when its non-null new value equals the old one; a
            // null-to-null change is still processed.
            if (!CommonUtils.isNull(newValue) && newValue.equals(oldValue)) {
                continue;
            }

            // The key is the same for every change in the event. Lowercasing with an English
            // locale lets mixed-case field keys match the cases below.
            String key = e.getProperty().getName();
            int rowIndex = changeSet.getRowIndex();

            IDataModel model = this.getModel();
            // Both values are read at header level, outside any row; transType is what
            // changeOutOrg and the owner case compare against "A".
            DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg");
            Object transType = this.getModel().getValue("transtype");
        
            switch (key.toLowerCase(Locale.ENGLISH)) {
                case "transtype":// 业务类型
                	//通过BOTP下推的单据只重新初始化转出相关字段
                	boolean drawDyBotp = this.isDrawByBOTP() ;
		             // A document drawn through BOTP re-initialises only its outgoing fields. A
		             // hand-made one clears both warehouses and re-initialises every row.
		             if(drawDyBotp) 
		             {
	            	 
		            	this.botpChange(newValue, model);
		             }else 
		             {
		            	this.changeTransType(newValue, model);
		             }
		             break;
                case "outorg": // 转出组织
                	this.changeOutOrg(newValue, rowIndex, model, transType);
                    break;
                case "inorg": // 转入组织
                    // 转入保管者类型为组织时，转入保管者取转入组织
                	Object inOrgPK = newValue == null ? null : ((DynamicObject) newValue).getPkValue();
                
                	Object inkeeperType = model.getValue("inkeepertype", rowIndex);
                    model.setValue("inkeeper", "bos_org".equals(inkeeperType)?inOrgPK : null, rowIndex);
                    // The incoming warehouse is cleared because it belongs to the previous
                    // organisation. It and inowner can be edited only while an incoming
                    // organisation is set.
                    model.setValue("inwarehouse", null, rowIndex);//转入仓库清空
                    getView().setEnable(Boolean.valueOf(newValue != null), rowIndex,
                            new String[] { "inwarehouse", "inowner"});

                    this.dealInOwner((DynamicObject) newValue, rowIndex);
                    break;
                case "warehouse":  // 转出仓库
                    // The location is cleared first, because dealLoaction only toggles editability
                    // when a warehouse is present and never clears it in that case.
                    model.setValue("location", null, rowIndex);
                    this.dealLoaction(newValue, rowIndex, "location");
                    break;
                case "inwarehouse":// 转入仓库
                    // Same clear-then-toggle order for the incoming side.
                    model.setValue("inlocation", null, rowIndex);
                    this.dealLoaction(newValue, rowIndex, "inlocation");
                    break;
               case "ownertype" :
               		// VMI业务不修改转入所有者类型
               		DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
            		// Outside the VMI domain the new outgoing owner type is copied to the same
            		// row's inownertype. With no business type nothing is copied, since the check
            		// needs a non-null bizType.
            		if (bizType != null && !"6".equals(bizType.get("domain"))) {
            	            model.setValue("inownertype", newValue, rowIndex);

        		           	
            		}
                    // Switching to organisation-owned refills the outgoing owner on every row from the
                    // row's outgoing organisation.
                    if("bos_org".equals(newValue))
                    {
                        int entryRowCount = this.getModel().getEntryRowCount("billentry");
                        for(int i = 0 ;i < entryRowCount; i++)
                        {
                            this.dealOwner((DynamicObject) model.getValue("outorg", i), i);
                        }
                    }
                    if (bizType != null && !"6".equals(bizType.get("domain"))) {
                    	 model.setValue("inownertype", newValue, rowIndex);
                    }
                    break;
                case "inkeepertype":
                    // Switching to bos_org fills inkeeper from the row's inorg key, or null when
                    // there is none. Other types leave inkeeper unchanged.
                    if("bos_org".equals(newValue))
                    {
                    	DynamicObject inOrg = (DynamicObject) model.getValue("inorg", rowIndex);
                    	model.setValue("inkeeper",inOrg == null?null: inOrg.getPkValue(), rowIndex);
                    }
                	break;
                case "keepertype":
                	// Mirrors the inkeepertype case on the outgoing side. It reuses the outOrg
                	// local, now holding this row's value instead of the header-level read.
                	if("bos_org".equals(newValue))
                	{
                		outOrg = (DynamicObject) model.getValue("outorg", rowIndex);
                    	model.setValue("keeper",outOrg == null?null:outOrg.getPkValue(), rowIndex);
                	}
                	break;
                case "inownertype": //转入所有者
            	
                	// Switching to bos_org recomputes inowner from the row's incoming organisation
                	// through dealInOwner; other types leave it unchanged.
                	if("bos_org".equals(newValue)) 
                	{
            			DynamicObject entryInOrg = null;
            			entryInOrg = (DynamicObject) this.getModel().getValue("inorg",rowIndex);
            			this.dealInOwner(entryInOrg, rowIndex);
                	}
                	break;
                case "entryinorg":
                	// The new value is handed to dealInOwner as the incoming organisation, so null
                	// clears inowner.
                	this.dealInOwner((DynamicObject) newValue, rowIndex);
                	break;
                case "owner": //转出所有者  下游 转入所有者 
                	// For type "A" the outgoing owner's key is mirrored into inowner on rows that
                	// have any inownertype set; clearing the owner clears inowner as well.
                	if("A".equals(transType)) //业务类型 单据
                	{
            			Long inOwnerId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
            			if(getModel().getValue("inownertype",rowIndex) != null) 
            			{
                        	this.getModel().setValue("inowner", inOwnerId, rowIndex);
                    	}		
                	}
                	break;
                case "applydept": // 申请部门
                    // Derives the applying user from the new department.
                    applyDeptChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * <p>Title: botpChange</p>
     * <p>Description: 业务类型发生了改变（BOTP下推的单据）</p>
     * @param newValue
     * @param model
     */
    private void botpChange(Object newValue, IDataModel model) 
    {
    	// Every row loses its outgoing warehouse before the per-row BOTP initialisation; incoming
    	// warehouses are kept.
    	this.clearFiled("warehouse");
    	//获取当前分录多少行，循环初始化
    	int count = model.getEntryRowCount("billentry");
           DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
        // 判断组织是否已启用核算组织
        boolean isStartInv = applyOrg != null && NewInvOrgHelper.isStartInv((Long) applyOrg.getPkValue());
    	for (int i = 0; i < count; i++) 
    	{
			this.initEntryRowByBotp((String) newValue, i, isStartInv);
		}
	}

    /**
     * 描述：转出组织改变，清空转出仓库并处理所有者、转入组织和保管者
     */
    private void changeOutOrg(Object newValue, int rowIndex, IDataModel model, Object transType) {
        // The outgoing warehouse always belongs to the old organisation, so it is cleared, and it
        // stays locked while no outgoing organisation is set.
        model.setValue("warehouse", null, rowIndex);
        this.getView().setEnable(Boolean.valueOf(newValue != null), rowIndex, new String[] { "warehouse" });
        Object transtype = model.getValue("transtype");
        if (!CommonUtils.isNull(newValue)) {
            this.dealOwner((DynamicObject) newValue, rowIndex);
        } else {
            this.getModel().setValue("owner", null, rowIndex);
        }
        // The keeper gets the outgoing organisation's key only when the row's keeper type is
        // bos_org. Otherwise the keeper is cleared on this row.
        Object outOrgPK = newValue == null ? null : ((DynamicObject) newValue).getPkValue();
        // Both values come from the header transtype. When it is "A", inorg follows the outgoing
        // organisation and inowner is recomputed from it. Example: choosing organisation X on row
        // 2 gives inorg X, inowner X's default owner when inownertype is bos_org, and keeper X's
        // key when keepertype is bos_org.
        if ("A".equals(transtype)) {
            if ("A".equals(transType)) {
                model.setValue("inorg", outOrgPK, rowIndex);
            }
            this.dealInOwner((DynamicObject) newValue, rowIndex);
        }
        Object keeperType = model.getValue("keepertype", rowIndex);
        model.setValue("keeper", "bos_org".equals(keeperType) ? outOrgPK : null, rowIndex);
    }

    /**
     * 描述：业务类型改变，清空仓库并重新初始化所有分录行
     */
    private void changeTransType(Object newValue, IDataModel model) {
        // Both warehouses are cleared on every row before each row is re-initialised with the new
        // type. Owners are not recomputed directly here.
        this.clearFiled("inwarehouse", "warehouse");
        int count = model.getEntryRowCount("billentry");
        DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
        // 判断组织是否已启用核算组织
        boolean isStartInv = applyOrg != null && NewInvOrgHelper.isStartInv((Long) applyOrg.getPkValue());
        for (int i = 0; i < count; i++) {
            this.initEntryRow((String) newValue, i, isStartInv);
        }
    }

    /**
     * <p>Title: isDrawByBOTP</p>
     * <p>Description: 判断当前单据是否是botp拉单而来</p>
     */
    private boolean isDrawByBOTP() {
        // 从缓存中获取数据，所有分录统一处理
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        // Only the first row's link collection is checked, so one linked first row marks the whole
        // bill as drawn. An empty entry counts as not drawn.
        if (entrys == null || entrys.size() == 0) {
            return false;
        } else {
            DynamicObjectCollection linkColl = entrys.get(0).getDynamicObjectCollection("invbillentry_lk");
            if (linkColl != null && linkColl.size() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * <p>
     * Title: clearFiled
     * </p>
     * <p>
     * Description: 清空分录的某一个字段
     * </p>
     */
    private void clearFiled(String... EntryFiled) {
        // Sets each named field to null on every row; an empty entry is left alone.
        DynamicObjectCollection appEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
        if (null == appEntry || appEntry.size() == 0) {
            return;
        }
        for (int i = 0; i < appEntry.size(); i++) {
        	for (int j = 0; j < EntryFiled.length; j++) 
        	{
                this.getModel().setValue(EntryFiled[j], null, i);
			}
        }
    }

    /**
     * 描述：根据仓库的启用库位，设置库位是否可用
     * 
     * @param newValue 仓库
     * @param rowIndex 行号
     * @param location 库位字段
     */
    private void dealLoaction(Object newValue, int rowIndex, String location) {
        // With no warehouse the location is cleared and locked. With a warehouse, only editability
        // changes, based on its isopenlocation flag, and any current location stays.
        if (null == newValue) {
            this.getModel().setValue(location, null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { location });
            return;
        }
        boolean isopenlocation = ((DynamicObject) newValue).getBoolean("isopenlocation");
        this.getView().setEnable(Boolean.valueOf(isopenlocation), rowIndex, new String[] { location });
    }

	
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The inorg, outorg, warehouse and org keys are handled here without calling the
        // superclass; every other key, inwarehouse included, gets only the superclass handling.
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

        // 业务类型
        String transType = (String) this.getModel().getValue("transtype");
        IDataModel model = this.getModel();

        switch (fieldKey) {
            case "inorg":
                // Each organisation list is limited against the row's opposite organisation.
                DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg", e.getRow());
                this.beforeInOrOutOrgSelect(outOrg, qFilters, transType);
                break;
            case "outorg":
                DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg", e.getRow());
                this.beforeInOrOutOrgSelect(inOrg, qFilters, transType);
                break;
            case "warehouse":
         	   model = this.getModel();
 			   // The outgoing warehouse list is scoped to the row's outgoing organisation.
 			   DynamicObject org = (DynamicObject) model.getValue("outorg", e.getRow());
 			   this.commonWareHouseFilter( org,e);
                break;
            case "org":
                this.beforeSelectOrg(e);
                break;
            default:
            	 super.beforeF7Select(e);
                break;
        }
    }

    /**
     * <p>
     * Title: beforeInOrOutOrgSelect
     * </p>
     * <p>
     * Description: 增加转入/转出组织F7可选组织范围
     * </p>
     */
    private void beforeInOrOutOrgSelect(DynamicObject inOrOutOrg, List<QFilter> qFilters, String transType) 
    {
        // The filters are appended to the list's existing ones, limiting choices to organisations
        // returned for view number "05". Only for type "B" is the opposite side's organisation
        // excluded, so the two sides cannot match.
        List<Long> orgList = OrgUnitServiceHelper.getAllOrgByViewNumber("05", false);
        qFilters.add(new QFilter("id", "in", orgList));
        //如果单据是跨组织调拨，不能选择与另一方相同的组织
        if (inOrOutOrg != null && "B".equals(transType)) {
            qFilters.add(new QFilter("id", "!=", inOrOutOrg.getPkValue()));
        }
    }

    /**
     * <p>
     * Title: beforeSelectOrg
     * </p>
     * <p>
     * Description: 选择申请组织时，按当前用户有权限的组织过滤
     * </p>
     * 
     * @param e
     */
    public void beforeSelectOrg(BeforeF7SelectEvent e) {
        String userID = RequestContext.get().getUserId();
        String entityName = getModel().getDataEntityType().getName();
        String appId = getView().getFormShowParameter().getAppId();
        // The organisations come from the current user's permissions for this app, this entity and
        // the given permission item id. setFilter is used here rather than appending to the filter
        // list.
        List<Long> orgIdList = PermissionServiceHelper.getAllPermissionOrgs(Long.valueOf(userID), appId, entityName, "47156aff000000ac");
        QFilter qFilter = new QFilter("id", "in", orgIdList);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

	 /**
	  * <p>Title: commonWareHouseFilter</p>
	  * <p>Description: 通用仓库过滤</p>
	  * @param org
	  */
	 private void commonWareHouseFilter(DynamicObject org,BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();//显示参数
        if(CommonUtils.isNull(org))
        {
     	   // Without an outgoing organisation the selection is cancelled, so the warehouse list
     	   // does not open.
     	   evt.setCancel(true);
        }else 
        {
         	String formId = getModel().getDataEntityType().getName();   
         	 //仓库隔离组织启用
         	Boolean result = WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId, org, showParameter);
         	// When the isolation helper reports it set no filter, the list is limited to every
         	// warehouse of the organisation, whose key is converted to Long through its string
         	// form.
         	if(! result) 
         	{  
              	Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
              	showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));  
         	}
        }
	 }
    @Override
    public void afterBindData(EventObject e) {
        // Location editability is set on each row before the applying-organisation check, so it
        // applies even when the bill has no org.
        super.afterBindData(e);

        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        IDataModel model = this.getModel();
        // 设置单据分录行 库位的可编辑性
        for (int i = 0; i < entryRowCount; i++) {
            // 转出仓库
            this.dealLoaction(model.getValue("warehouse", i), i, "location");
            // 转入仓库
            this.dealLoaction(model.getValue("inwarehouse", i), i, "inlocation");
        }

        // 获取申请组织
        DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
        if (null == applyOrg) {
            return;
        }

        // 业务类型
        String transType = this.getModel().getDataEntity().getString("transtype");

        int rows = this.getModel().getEntryRowCount("billentry");
        
        // Same "B"-only rule for inorg as in initEntryRow, applied to every loaded row.
        for (int i = 0; i < rows; i++) {
            // 如果是跨组织调拨，则 转入组织
            this.getView().setEnable(Boolean.valueOf("B".equals(transType)), i, new String[] { "inorg" });
        }
    
		// 根据单据状态设置字段可用性
		String status = (String) this.getModel().getValue("billstatus");
		 
		// Status "D" locks the fields and status "A" unlocks them; any other status keeps the
		// current states.
		if("D".equals(status)) 
		{
			this.disableAll();
		
		}else if("A".equals(status)) 
		{
			this.enableAll();
		}
    }
    
		@Override
		public void afterCopyData(EventObject e) {
			// The superclass is not called here. The unlock runs on the copied data and still
			// re-locks addrow when the copy carries a linked first row.
			this.enableAll();
		}
    
  
	  
    @Override
    protected String getEntryLinkName() {
        // The same link entry name that isDrawByBOTP reads to detect a drawn document.
        return "invbillentry_lk";
    }
    
	

}
