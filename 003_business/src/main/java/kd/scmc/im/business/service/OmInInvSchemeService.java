/*
 * Provides defaults, F7 lookup filters and enable states for the owner, keeper, out-owner and
 * out-keeper entry fields, driven by each row's type string. For bd_supplier, every default is the
 * header supplier's pk. For bos_org, the defaults come from the row's entryreqorg company, the
 * main org, or the org's first owner. The F7 handlers cancel with a no-org tip where org is
 * required, and otherwise set a filter through the event's ListShowParameter. The enable methods
 * pass the type to inherited helpers, except out-owner, which uses a private switch.
 */
package kd.scmc.im.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/** 
 * 入库方案的默认值获取及F7过滤服务类
 */
public class OmInInvSchemeService extends AbstractSchemeService{
	
	public OmInInvSchemeService(){
		super();
	}
	
	public OmInInvSchemeService(DynamicObject bill){
		super(bill);
	}
	
	public OmInInvSchemeService(IFormView view) {
		super(view);
	}

	/**
	 * Default owner: bos_org takes the company of the row's entryreqorg through the inherited
	 * getCompanyByOrg, and bd_supplier takes the header supplier's pk. This is the only default
	 * method here that reads rowIndex. An empty or customer type gives null.
	 */
	@Override
	public Object getDefalutOwner(String type, int rowIndex) {
		Long owner = null;
		if(StringUtils.isEmpty(type))
			return owner;
		switch(type){
			case "bos_org":
				DynamicObject reqOrg = (DynamicObject)this.getValue("entryreqorg", rowIndex);
				if(reqOrg != null){
					owner = getCompanyByOrg((Long)reqOrg.getPkValue());
				}
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				DynamicObject supplier2 = (DynamicObject)this.getValue("supplier");
				if(supplier2 != null){
					owner = (Long)supplier2.getPkValue();
				}
				break;
			default:
				break;
		}
		return owner;
	}
	
	/**
	 * Default keeper is the main org's pk for bos_org and the header supplier's pk for
	 * bd_supplier. A customer or empty type, or an empty source field, gives null.
	 */
	@Override
	public Object getDefalutKeeper(String type, int rowIndex) {
		Long keeperId = null;
		if(StringUtils.isEmpty(type))
			return keeperId;
		switch(type){
			case "bos_org":
				DynamicObject org1 = (DynamicObject)this.getValue("org");
				if(org1 != null){
					keeperId = (Long)org1.getPkValue();
				}
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				DynamicObject supplier2 = (DynamicObject)this.getValue("supplier");
				if(supplier2 != null){
					keeperId = (Long)supplier2.getPkValue();
				}
				break;
			default:
				break;
		}
		return keeperId;
	}

	/**
	 * Default out-owner for bos_org starts as the org's own pk and is then replaced by the first
	 * id from OwnerHelper.getOwners when that list is non-empty. For example, owners [2001, 2002]
	 * give 2001, while a null or empty list keeps the org pk. The pk goes through toString and
	 * parseLong, so it must be numeric. For bd_supplier the result is the supplier's pk.
	 */
	@Override
	public Object getDefalutOutOwner(String type, int rowIndex) {
		Object outOwnerId = null;
		if(StringUtils.isEmpty(type))
			return outOwnerId;
		switch(type){
			case "bos_org":
				DynamicObject org1 = (DynamicObject)this.getValue("org");
				if(org1 != null){
					outOwnerId = org1.getPkValue();
					
					List<Object> orgIds = OwnerHelper.getOwners(Long.parseLong(org1.getPkValue().toString()));
					if(orgIds != null && orgIds.size()>0){
						outOwnerId = orgIds.get(0);
					}
				}
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				DynamicObject supplier2 = (DynamicObject)this.getValue("supplier");
				if(supplier2 != null){
					outOwnerId = supplier2.getPkValue();
				}
				break;
			default:
				break;
		}
		return outOwnerId;
	}

	/**
	 * Default out-keeper gives the same results as getDefalutKeeper: the org pk for bos_org and
	 * the supplier pk for bd_supplier.
	 */
	@Override
	public Object getDefalutOutKeeper(String type, int rowIndex) {
		Long outKeeperId = null;
		if(StringUtils.isEmpty(type))
			return outKeeperId;
		switch(type){
			case "bos_org":
				DynamicObject org1 = (DynamicObject)this.getValue("org");
				if(org1 != null){
					outKeeperId = (Long)org1.getPkValue();
				}
				break;
			case "bd_customer":
				break;
			case "bd_supplier":
				DynamicObject supplier2 = (DynamicObject)this.getValue("supplier");
				if(supplier2 != null){
					outKeeperId = (Long)supplier2.getPkValue();
				}
				break;
			default:
				break;
		}
		return outKeeperId;
	}

	/**
	 * Owner lookup: every non-empty type cancels with the no-org tip when org is empty. bos_org
	 * then filters by the inherited getOwnerList for that org and passes orgFuncId. The other
	 * types leave the filter null.
	 */
	@Override
	public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		QFilter f = null;
		String type = (String)this.getValue("ownertype", rowIndex);
		if(StringUtils.isEmpty(type))
			return;
		DynamicObject org = (DynamicObject)this.getValue("org");
		switch(type){
		case "bos_org":
			if(org == null){
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			// getOwnerList receives the org object here and is not the no-argument or id-based
			// form.
			f = new QFilter("id","in", getOwnerList(org));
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
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * Keeper lookup: bos_org limits the list to the main org and is the one type that does not
	 * cancel on an empty org, filtering on id = null instead. Customer and supplier types only
	 * require org.
	 */
	@Override
	public void setKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		String type = (String)this.getValue("keepertype", rowIndex);
		if(StringUtils.isEmpty(type))
			return;
		QFilter f = null;
		DynamicObject org = null;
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
	 * Out-owner lookup uses, for bos_org, the same org owner list and orgFuncId as the owner
	 * lookup, and cancels when org is empty. The other types only require org and set no filter.
	 */
	@Override
	public void setOutOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		String type = (String)this.getValue("outownertype", rowIndex);
		if(StringUtils.isEmpty(type))
			return;
		QFilter f = null;
		DynamicObject org = null;
		org = (DynamicObject)this.getValue("org");
		switch(type){
			case "bos_org":
				if(org == null){
					getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
					e.setCancel(true);
					return;
				}
				f = new QFilter("id", "in", getOwnerList(org));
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
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * Out-keeper lookup follows setKeeperF7Select's rules but is driven by outkeepertype.
	 */
	@Override
	public void setOutKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		String type = (String)this.getValue("outkeepertype", rowIndex);
		if(StringUtils.isEmpty(type))
			return;
		QFilter f = null;
		DynamicObject org = null;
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
	 * Out-keeper enable goes through the inherited setKeeperOwnerEnable, with the type read by
	 * index or from the row entity.
	 */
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
	 * Out-owner enable goes through the private overload below instead of setOwnerFieldEnable.
	 * Both public forms end there with the same row index and type.
	 */
	@Override
	public void setOutOwnerEnable(int rowIndex) {
		String outOwnerType = (String)this.getValue("outownertype", rowIndex);
		setOutOwnerEnable(rowIndex, outOwnerType);
	}
	
	@Override
	public void setOutOwnerEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String outOwnerType = entry.getString("outownertype");
		setOutOwnerEnable(rowIndex, outOwnerType);
	}
	
	/**
	 * An empty type disables outowner for the row. Each of the three known types enables it. An
	 * unknown type matches no case and leaves the field's current enable state as it is.
	 */
	private void setOutOwnerEnable(int rowIndex, String outOwnerType) {
		if(StringUtils.isEmpty(outOwnerType)){
			getView().setEnable(false, rowIndex, new String[]{"outowner"});
			return;
		}
		switch(outOwnerType){
			case "bos_org":
				getView().setEnable(true, rowIndex, new String[]{"outowner"});
				break;
			case "bd_customer":
				getView().setEnable(true, rowIndex, new String[]{"outowner"});
				break;
			case "bd_supplier":
				getView().setEnable(true, rowIndex, new String[]{"outowner"});
				break;
			default:
				break;
		}
	}
	
 	/**
 	 * Keeper and owner enable use the inherited setKeeperOwnerEnable and setOwnerFieldEnable. The
 	 * row's type is read by index through getValue or from the RowDataEntity.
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
	
}
