/*
 * Supplies the per-row defaults, edit-enable states and F7 lookup filters for the owner, keeper,
 * out-owner and out-keeper entry fields, each chosen by the row's matching type field. Each
 * default method reads header fields through the inherited getValue and branches on the type
 * string. Only bos_org yields a default id; bd_customer, bd_supplier and unknown types stay null.
 * The F7 methods run before a lookup opens and either cancel it with a tip when org is empty or
 * narrow the list through the event's ListShowParameter. The enable methods only read the type and
 * pass it to inherited helpers. Their int and RowDataEntity overloads read the same field, either
 * by row index or from the row's own entity.
 */
package kd.scmc.im.business.service;

import java.util.ArrayList;
import java.util.Map;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;

import org.apache.commons.lang3.StringUtils;

/** 
 * 入库方案服务类
 *      主业务组织：org
 *      调出方：shipper
 *      货主：owner字段实现
 *      物主：keeper字段实现
 */
public class ManuinInvSchemeService extends AbstractSchemeService{
	
	public ManuinInvSchemeService(){
		super();
	}
	
	public ManuinInvSchemeService(DynamicObject bill){
		super(bill);
	}
	
	public ManuinInvSchemeService(IFormView view) {
		super(view);
	}

	/**
	 * Returns the default owner id for a row; rowIndex is not read. For bos_org it takes
	 * OwnerHelper's default owner for the main org, but only when both shipper and org are filled.
	 * With shipper empty the result is null even if org is set. Empty or other types also return
	 * null.
	 */
	@Override
	public Object getDefalutOwner(String type, int rowIndex) {
		Long ownerId = null;
		DynamicObject settleorg = (DynamicObject)this.getValue("shipper");
		if(StringUtils.isEmpty(type))
			return ownerId;
		switch(type){
			case "bos_org":
				if(settleorg != null){
					DynamicObject org = (DynamicObject)this.getValue("org");
					if(org != null){
						ownerId = (Long)OwnerHelper.getOwnerDefValue((Long)org.getPkValue());
					}
				}
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				break;
			default:
				break;
		}
		return ownerId;
	}
	
	/**
	 * For bos_org the default keeper is the main org's own pk, so an org with pk 1001 gives 1001.
	 * Other types, or an empty org, give null.
	 */
	@Override
	public Object getDefalutKeeper(String type, int rowIndex) {
		Long ownerId = null;
		DynamicObject supplyowner = (DynamicObject)this.getValue("org");
		if(StringUtils.isEmpty(type))
			return ownerId;
		switch(type){
			case "bos_org":
				if(supplyowner != null){
					ownerId = (Long)supplyowner.getPkValue();
				}
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				break;
			default:
				break;
		}
		return ownerId;
	}

	/**
	 * For bos_org the default out-owner is the shipper's pk rather than the main org's. An empty
	 * shipper or any other type gives null.
	 */
	@Override
	public Object getDefalutOutOwner(String type, int rowIndex) {
		Long ownerId = null;
		DynamicObject supplyowner = (DynamicObject)this.getValue("shipper");
		if(StringUtils.isEmpty(type))
			return ownerId;
		
		switch(type){
			case "bos_org":
				if(supplyowner != null){
					ownerId = (Long)supplyowner.getPkValue();
				}
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				break;
			default:
				break;
		}
		return ownerId;
		
	}

	/**
	 * For bos_org the default out-keeper is the main org's pk, the same value getDefalutKeeper
	 * returns for that type.
	 */
	@Override
	public Object getDefalutOutKeeper(String type, int rowIndex) {
		Long keeperId = null;
		if(StringUtils.isEmpty(type))
			return keeperId;
		switch(type){
			case "bos_org":
				DynamicObject org = (DynamicObject)this.getValue("org");
				if(org != null){
					keeperId = (Long)org.getPkValue();
				}
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				break;
			default:
				break;
		}
		return keeperId;
	}

	/**
	 * Enable state for owner is decided by the inherited setOwnerFieldEnable from the row's
	 * ownertype. The RowDataEntity overload reads the same field from the row entity instead of
	 * through getValue.
	 */
	@Override
	public void setOwnerEnable(int rowIndex) {
		String ownerType = (String)this.getValue("ownertype", rowIndex);
		setOwnerFieldEnable(rowIndex, ownerType, "owner");
	}
	
	@Override
	public void setOwnerEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("ownertype");
		setOwnerFieldEnable(rowIndex, ownerType, "owner");
	}

	/**
	 * Keeper and out-keeper go through setKeeperOwnerEnable, while owner and out-owner go through
	 * setOwnerFieldEnable.
	 */
	@Override
	public void setKeeperEnable(int rowIndex) {
		String keeperType = (String)this.getValue("keepertype", rowIndex);
		setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
	}
	
	@Override
	public void setKeeperEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("keepertype");
		setKeeperOwnerEnable(rowIndex, ownerType, "keeper");
	}

	@Override
	public void setOutOwnerEnable(int rowIndex) {
		String outOwnerType = (String)this.getValue("outownertype", rowIndex);
		setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
	}
	
	@Override
	public void setOutOwnerEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String outOwnerType = entry.getString("outownertype");
		setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
	}

	@Override
	public void setOutKeeperEnable(int rowIndex) {
		String outKeeperType = (String)this.getValue("outkeepertype", rowIndex);
		setKeeperOwnerEnable(rowIndex, outKeeperType, "outkeeper");
	}
	
	@Override
	public void setOutKeeperEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("outkeepertype");
		setKeeperOwnerEnable(rowIndex, ownerType, "outkeeper");
	}
	
	/**
	 * Owner lookup: any non-empty type shows the no-org tip and cancels the lookup when org is
	 * empty. For bos_org the list is narrowed to the ids in the org's owner list, and orgFuncId is
	 * passed as a custom parameter. bd_customer and bd_supplier leave the filter null.
	 */
	@Override
	public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		String type = (String)this.getValue("ownertype", rowIndex);
		if(StringUtils.isEmpty(type))
			return;
		DynamicObject org = null;
		QFilter f = null;
		 
		org = (DynamicObject)this.getValue("org");
		switch(type){
		case "bos_org":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			else{
				f = new QFilter("id","in", this.getOwnerList(org.getLong("id")));
			}
			showParameter.setCustomParam("orgFuncId", "10");
			break;
		case "bd_customer":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
		// Reached by every branch that was not cancelled, including an unknown type. f is null
		// unless the bos_org branch built it.
		showParameter.getListFilterParameter().setFilter(f);
	}
	
	/**
	 * 取主业务组织的可用货主及其所属公司
	 */
	public ArrayList<Object> getOwnerList(){
		// Collects the org's owners from OwnerHelper, then appends the id of the org's company
		// when getCompanyByOrg returns a map. An empty org gives an empty list. If the company id
		// is already among the owners, the list holds it twice.
		DynamicObject org = (DynamicObject)this.getValue("org");
		ArrayList<Object> array = new ArrayList<Object>();
		if(!CommonUtils.isNull(org)){
			Long orgId = (Long)org.getPkValue();
			ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
			array.addAll(ownerArray);
			Map<String,Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			if(companyByOrg != null)
				array.add(companyByOrg.get("id"));
		}
		return array;
	}
	
	/**
	 * Keeper lookup: bos_org limits the list to the main org alone. When org is empty it does not
	 * cancel but builds an id = null filter. Customer and supplier types cancel with the tip when
	 * org is empty, and otherwise apply no filter.
	 */
	@Override
	public void setKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		String type = (String)this.getValue("keepertype", rowIndex);
		if(StringUtils.isEmpty(type))
			return;
		DynamicObject org = null;
		QFilter f = null;
		
		org = (DynamicObject)this.getValue("org");
		switch(type){
		case "bos_org":
			f = new QFilter("id", "=", org == null ? null : org.getPkValue());
			break;
		case "bd_customer":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}
	
	/**
	 * Out-owner lookup: bos_org restricts the list to the supplyowner field's pk, not shipper, and
	 * passes orgFuncId; it needs no org. The supplier type first requires org and then calls
	 * addVMISelect. setFilter at the end runs in every branch that was not cancelled.
	 */
	@Override
	public void setOutOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		String type = (String)this.getValue("outownertype", rowIndex);
		if(StringUtils.isEmpty(type))
			return;
		DynamicObject org = null;
		DynamicObject supplyowner = null;
		QFilter f = null;
		
		org = (DynamicObject)this.getValue("org");
		switch(type){
		case "bos_org":
			supplyowner = (DynamicObject)this.getValue("supplyowner");
			f = new QFilter("id", "=", supplyowner == null ? null : supplyowner.getPkValue());
			showParameter.setCustomParam("orgFuncId", "10");
			break;
		case "bd_customer":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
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
	 * Adds an enablevmi = 1 filter to the lookup only when the bill's biztype pk equals one of the
	 * two constants checked below. With no biztype, or any other one, nothing is added. The match
	 * uses equals on the pk, so it holds only when the pk and the constants are of the same type.
	 */
	private void addVMISelect(BeforeF7SelectEvent e){
		DynamicObject bizType = (DynamicObject)this.getValue("biztype");
		if(bizType != null){
			Object bizTypeId = bizType.getPkValue();
			if(bizTypeId.equals(BizTypeConsts.BIZTYPE_MOUT_VMI) || bizTypeId.equals(BizTypeConsts.BIZTYPE_MOUTRETURN_VMI)){//VMI消耗出库或者VMI材料退货出库			
				QFilter q = new QFilter("enablevmi","=","1");
				F7Utils.addF7Filter(e,q);
			}
		}
	}
	
	/**
	 * Out-keeper lookup follows the same rules as setKeeperF7Select but reads outkeepertype.
	 * bos_org limits the list to the main org, giving id = null if org is empty, while the other
	 * types only require org.
	 */
	@Override
	public void setOutKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		String type = (String)this.getValue("outkeepertype", rowIndex);
		if(StringUtils.isEmpty(type))
			return;
		DynamicObject org = null;
		QFilter f = null;
		
		org = (DynamicObject)this.getValue("org");
		switch(type){
		case "bos_org":
			f = new QFilter("id", "=", org == null ? null : org.getPkValue());
			break;
		case "bd_customer":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

}
