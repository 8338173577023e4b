/*
 * Sets list filters on inventory bill forms just before an F7 lookup dialog opens. A form plugin
 * creates it with the form view and passes each BeforeF7SelectEvent to beforeF7Select. That method
 * reads the field name and hands off to one handler per field. Each handler reads header or
 * current-row values from the view's model and writes QFilters into the lookup's
 * ListFilterParameter. Several handlers need a field filled in first, such as bill type, business
 * type, line type, material, warehouse or org. When it is empty they throw a KDBizException, or
 * show a tip and cancel the event. The view is the only state kept, and the model is fetched from
 * it on every call.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.BizCategoryEnum;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.enums.StatusEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class ImBillBeforeF7Select {

	/**
	 * Property path on the material lookup that is compared with true when the business type's
	 * domain is "6".
	 */
	private static final String MASTERID_ENABLEVMI = "masterid.enablevmi";

	/**
	 * Form view whose model every handler reads; set once by the constructor.
	 */
	private IFormView view = null;

	public ImBillBeforeF7Select(IFormView view) {
		this.view = view;
	}

	/**
	 * F7选择
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The property name selects the branch below; names not listed fall through with no filter
		// applied.
		String fieldKey = e.getProperty().getName();
		String formid = this.getModel().getDataEntityType().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		IDataModel bill = getModel();
		// row is the event's row and is used only by the owner/keeper branches, while rowIndex is
		// the focused row of "billentry", which the entry-level handlers use instead.
		int row = e.getRow();
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
		if ("biztype".equals(fieldKey)) {
			beforeBizTypeSelect(formid, showParameter);
		} else if ("linetype".equals(fieldKey)) {
			beforeLineType(showParameter, formid);
		} else if ("org".equals(fieldKey)) {
			beforeOrg(showParameter);
		} else if ("warehouse".equals(fieldKey)) {
			// The warehouse handler may cancel the event when org is empty, but the material-based
			// filter on the next line is still added in that case.
			beforeWarehouse(e, showParameter, bill);
			MaterialWhRelationHelper.addMaterialFilter(e, showParameter, bill, "material");
		} else if ("location".equals(fieldKey)) {
			beforeLocation(e, showParameter, bill, rowIndex);
		} else if ("invscheme".equals(fieldKey)) {
			beforeInvscheme(formid, showParameter);
		} else if ("invstatus".equals(fieldKey) && !isInitBill()) {
			beforeInvTypeOrStatus(e, formid, bill, "invstatusentry", "invstatus");
		} else if ("invtype".equals(fieldKey)) {
			beforeInvTypeOrStatus(e, formid, bill, "invtypeentry", "invtype");
		} else if ("outinvstatus".equals(fieldKey)) {
			beforeInvTypeOrStatus(e, formid, bill, "outinvstatusentry", "outinvstatus");
		} else if ("outinvtype".equals(fieldKey)) {
			beforeInvTypeOrStatus(e, formid, bill, "outinvtypeentry", "outinvtype");
		} else if ("material".equals(fieldKey)) {
			beforeMaterial(showParameter, bill, formid);
			MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, bill, "warehouse");
		} else if ("mversion".equals(fieldKey)) {
			beforeMversion(showParameter, bill, rowIndex);
		}else if ("unit".equals(fieldKey)) {
			beforeUnit(showParameter, bill, rowIndex);
		}else if (fieldKey.equalsIgnoreCase("operator")
					|| fieldKey.equalsIgnoreCase("outoperator")) {
			this.beforeOperator(showParameter, bill, fieldKey);
		}else if (fieldKey.equalsIgnoreCase("operatorgroup")
					|| fieldKey.equalsIgnoreCase("outoperatorgroup")) {
			this.beforeOperatorGroup(showParameter, bill, fieldKey);
		}else if (fieldKey.contains("auxpty")) {
			// 辅助属性字段不在此处过滤
		}
		else if (fieldKey.equalsIgnoreCase("owner") || fieldKey.equalsIgnoreCase("keeper")
				|| fieldKey.equalsIgnoreCase("outowner") || fieldKey.equalsIgnoreCase("outkeeper")) {
			// Owner and keeper filters are handled by the inventory-scheme service for this view;
			// when no service is returned, the lookup opens unfiltered.
			InvSchemeService service = InvSchemeServiceFactory.getService(this.view);
			if (service != null) {
				switch (fieldKey) {
				case "owner":
					service.setOwnerF7Select(e, row);
					break;
				case "keeper":
					service.setKeeperF7Select(e, row);
					break;
				case "outowner":
					service.setOutOwnerF7Select(e, row);
					break;
				case "outkeeper":
					service.setOutKeeperF7Select(e, row);
					break;
				}
			}
		}else if(fieldKey.equalsIgnoreCase("lot")){
			beforeSelectInlot(e,fieldKey);
		}else if(fieldKey.equalsIgnoreCase("tracknumber")){
			beforeTrackNumOrConfigCode(showParameter,rowIndex,fieldKey);
		}else if(fieldKey.equalsIgnoreCase("configuredcode")){
			beforeTrackNumOrConfigCode(showParameter,rowIndex,fieldKey);
		}
	}

	// 配置编码按照物料过滤，跟踪号使用通用过滤
	private void beforeTrackNumOrConfigCode(ListShowParameter showParameter,int rowIndex,String field ){
		// For "configuredcode" with no material on the row, qFilter stays null and that null is
		// what gets set as the list filter.
		QFilter qFilter = null;
		if(field.equalsIgnoreCase("configuredcode")){
			Object value = getModel().getValue("material", rowIndex);
			if (value != null) {
				DynamicObject material = (DynamicObject) value;
				// Configured codes are narrowed by the material's master id, not by the row's
				// material record id.
				qFilter = InvBillHelper.getConfigureCodeFilter(material.get("masterid.id"));
			}
		}else{
			qFilter = InvBillHelper.getTrackNumberFilter();
		}
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * Passes the whole bill, the focused "billentry" row and the path "billentry.lot" to the lot
	 * helper, which builds the lot filter itself.
	 */
	private void beforeSelectInlot(BeforeF7SelectEvent e,String fieldKey) {
		IDataModel model = this.getModel();
		DynamicObject bill =model.getDataEntity();
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);
		String lotidField = "billentry."+fieldKey;
		LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry,lotidField);
	}

	/**
	 * Filters the group lookup to the groups the selected operator belongs to, within the
	 * inventory groups of the bill's org (or outorg for the out-side field).
	 */
	private void beforeOperatorGroup(ListShowParameter showParameter, IDataModel bill, String filedKey) {
		// The out-side group field reads "outorg" and "outoperator".
		String orgField = "outoperatorgroup".equals(filedKey) ? "outorg" : "org";

		DynamicObject org = (DynamicObject) bill.getValue(orgField);
		DynamicObject operator = (DynamicObject) bill.getValue("outoperatorgroup".equals(filedKey) ? "outoperator" : "operator");
		// With no operator chosen, the list is narrowed to id 0 rather than to any operator's
		// groups.
		if (operator == null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, 0));
		} else {
			// 当前参与人
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
			// 操作员组Id
			QFilter qFilter = new QFilter("id", QCP.in,
					this.getOperatorGroupByUser((Long) operator.getDynamicObject("operatorid").getPkValue(), org));
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	/**
	 * f7过滤判断,库存组织和当前参与人
	 *
	 * @param showParameter
	 * @param bill
	 */
	private void beforeOperator(ListShowParameter showParameter, IDataModel bill, String fieldKey) {
		// "outoperator" reads outorg and any other key reads org, so both operator fields share
		// this code.
		String orgField = "outoperator".equals(fieldKey) ? "outorg" : "org";
		// 库存组织
		DynamicObject org = (DynamicObject) bill.getValue(orgField);
		if (org == null) {
			// A constant-false condition, so the lookup shows no rows until an org is entered.
			showParameter.getListFilterParameter().setFilter(new QFilter("1", QCP.equals, 2));
			return;
		} else {
			// 获取当前用户
			long userId = UserServiceHelper.getCurrentUserId();
			String formId = this.getModel().getDataEntityType().getName();
			// When the form was opened with both "sourceformid" and "orgViewType" custom
			// parameters, the app parameter is read against the source form instead of this one.
			Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
			if (customParas != null && customParas.get("sourceformid") != null
					&& customParas.get("orgViewType") != null) {
				formId = (String) customParas.get("sourceformid");
			}
			Object operatorGroupIsolate = AppParameterHelper
					.getAppParameterByFormId(formId, (Long) org.getPkValue(), "foperatorgroupisolate");
			// Only a Boolean true turns on isolation; a null or non-Boolean parameter value takes
			// the org-wide branch.
			if (operatorGroupIsolate instanceof Boolean && (boolean) operatorGroupIsolate) {
				// 操作员组描述信息
				QFilter qFilter1 = new QFilter("operatorgrpid", QCP.in, this.getOperatorGroupByUser(userId, org));
				// 操作员组类型
				QFilter qFilter2 = new QFilter("opergrptype", QCP.equals, this.getOperatorGroupType());
				// 有效状态
				QFilter qFilter3 = new QFilter("invalid", QCP.equals, InvalidEnum.NO.getValue());
				// setQFilters replaces any filters already on the list parameter with these three.
				showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));
			} else {
				// 操作员组描述信息
				QFilter qFilter1 = new QFilter("operatorgrpid", QCP.in,
						this.getOperatorGroupByOrg((Long) org.getPkValue()));
				// 操作员组类型
				QFilter qFilter2 = new QFilter("opergrptype", QCP.equals, this.getOperatorGroupType());
				// 有效状态
				QFilter qFilter3 = new QFilter("invalid", QCP.equals, InvalidEnum.NO.getValue());
				// Without isolation, any operator in the org's enabled inventory groups is
				// offered, whatever groups the current user belongs to.
				showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));
			}
		}
	}

	/**
	 * Limits the unit lookup to the units that the base data service reports for the row's master
	 * material and base unit.
	 */
	private void beforeUnit(ListShowParameter showParameter, IDataModel bill,int entryCurrentRowIndex) {
		Long masterMaterialId = 0L;
		Object material=bill.getValue("material", entryCurrentRowIndex);
		Object masterMaterial = material;
		// Bills that have a "materialmasterid" entry field use it; others fall back to the row's
		// material value.
		if(MetaDataHelper.isExistField(bill, "billentry", "materialmasterid"))
			masterMaterial = bill.getValue("materialmasterid", entryCurrentRowIndex);
		if (masterMaterial instanceof DynamicObject) {
			masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();
		} else {
			// A non-object value is taken as the id itself, so a null material passes a null id to
			// the service.
			masterMaterialId = (Long) masterMaterial;
		}
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", entryCurrentRowIndex);
		// A missing base unit is passed as 0.
		Long srcmuId = (baseUnit == null) ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
		List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1",
				Boolean.TRUE);
		QFilter qFilter = new QFilter("id", QCP.in, unitIds);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 选择物料
	 *
	 * @param showParameter
	 * @param bill
	 */
	private void beforeMaterial(ListShowParameter showParameter, IDataModel bill, String formId) {
		// Reads org, bill type, business type and line type from the bill header.
		DynamicObject org = (DynamicObject) bill.getValue("org");
		// 单据类型
		DynamicObject billType = (DynamicObject) bill.getValue("billtype");
		if (billType == null) {
			// Bill type is checked before org, so this error is raised even when org is empty.
			throw new KDBizException(ResManager.loadKDString("请先录入单据类型。", "ImBillBeforeF7Select_1", "scmc-im-formplugin", new Object[0]));
		}
		DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
		// With no org, none of the business type and line type checks run and no material filter
		// is added.
		if (org != null) {
			// 物料发布状态为“已发布”的
			QFilter qFilter = new QFilter("masterid.status", QCP.equals, "C");
			// Both the master material and the inventory material itself must be in status "C" and
			// enabled "1".
			qFilter.and("masterid.enable", QCP.equals, "1");
			// Initialization bills skip the business type and line type checks and the line-type
			// filter.
			if (!formId.equals("im_initbill")) { // 过滤属性
				if (bizType == null) {
					throw new KDBizException(ResManager.loadKDString("请先录入业务类型。", "ImBillBeforeF7Select_2", "scmc-im-formplugin",
							new Object[0]));
				}
				DynamicObject lineType = (DynamicObject) bill.getValue("linetype");
				if (lineType == null) {
					throw new KDBizException(ResManager.loadKDString("请先录入行类型。", "ImBillBeforeF7Select_3", "scmc-im-formplugin",
							new Object[0]));
				}
				QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType((Long) billType.getPkValue(), (Long) bizType.getPkValue(), (Long) lineType.getPkValue(), true);
				if(qFilterByLineType!=null){
					Object value = qFilterByLineType[0].getValue();
					// A first line-type filter value of null or 1 adds no restriction; any other
					// value limits materials to master ids listed for it in
					// t_bd_mtsserviceattribute.
					if(value!=null &&!value.equals(1)){
						QFilter qf = QFilter.sqlExpress("masterid.id","in"," ( select fid from t_bd_mtsserviceattribute where fbasedataid = "+value+" ) ");
						qFilter.and(qf);
					}
				}

			}
			qFilter.and("status", QCP.equals, "C");
			qFilter.and("enable", QCP.equals, "1");
			if (bizType != null) {
				String bizCategory = BizCategoryEnum.BZ.getValue();
				String bizNum = bizType.getString("number");
				// Business types numbered 111, 1111 and 322 skip the material-type restriction;
				// all others get material types for the BZ category.
				if (!"111".equals(bizNum) && !"1111".equals(bizNum) && !"322".equals(bizNum)) {
					getMaterialFilterByMaterialType(showParameter, qFilter, bizCategory);
				}
				if ("6".equals(bizType.get("domain"))) { // 业务域是VMI时
					// The VMI flag is required only on these five bill forms; other forms in
					// domain "6" get no extra condition.
					switch (formId) {
					case "im_purreceivebill":
					case "im_purinbill":
					case "im_materialreqoutbill":
					case "im_otheroutbill":
					case "im_saloutbill":
						qFilter.and(MASTERID_ENABLEVMI, QCP.equals, true);
						break;
					default:
						break;

					}
				}
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			} else {
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		}

	}

	/**
	 * 选择存货类型，状态时
	 *
	 * @param e
	 * @param formId
	 * @param bill
	 * @param entry
	 * @param entryField
	 */
	private void beforeInvTypeOrStatus(BeforeF7SelectEvent e, String formId, IDataModel bill, String entry,
			String entryField) {
		// Collects the type or status ids listed on the named entry of the bill's inventory scheme
		// and offers only those that are enabled.
		DynamicObject invScheme = getInvScheme(formId, bill);
		if (null == invScheme) {
			// Throws on ordinary bills; on initialization and location-transfer bills it returns
			// quietly and no filter is set.
			inventoryNotAllowNull();
		} else {
			DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(entry);
			Set<Object> invTypeOrStatusIds = new HashSet<>();
			if (entries != null) {
				// A HashSet, so an id repeated across scheme rows is kept once.
				entries.forEach(c -> invTypeOrStatusIds.add(c.getDynamicObject(entryField).get("id")));
			}
			this.setInvTypeOrStatusF7Filter(e, invTypeOrStatusIds);
		}

	}

	/**
	 * 选择存货方案
	 *
	 * @param formid
	 * @param showParameter
	 */
	private void beforeInvscheme(String formid, ListShowParameter showParameter) {
		IDataModel bill = getModel();
		DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
		if (null == bizType) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZTYPE()));
		}
		// Offers only enabled schemes for this form whose business-type entry matches the bill's
		// business type and allows manual add ("1").
		QFilter qFilter = new QFilter("billform", QCP.equals, formid);
		qFilter.and("bitypeentry.biztype", QCP.equals, bizType.getPkValue());
		qFilter.and("enable", QCP.equals, Boolean.TRUE);
		qFilter.and("bitypeentry.allowmanualadd", QCP.equals, "1");
		showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter.toArray()));
	}

	private DynamicObject getInvScheme(String formId, IDataModel bill) {
		// Location-transfer bills never read a scheme, so for them this always returns null.
		DynamicObject scheme = "im_locationtransfer".equals(formId) ? null
				: (DynamicObject) bill.getValue("invscheme");
		DynamicObject invScheme = null;
		if (scheme != null && scheme.getPkValue() != null) {
			// Loads the full scheme so its type and status entry collections can be read.
			invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
		}
		return invScheme;
	}
	
	
	/**
	 * 选择物料版本
	 * 
	 * @param showParameter
	 * @param bill
	 * @param rowIndex
	 */
	private void beforeMversion(ListShowParameter showParameter, IDataModel bill, int rowIndex) {
		// Versions are matched on the material's master id, read through "masterid_id".
		DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowIndex);
		if (materialInvInfo == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择物料", "ImBillBeforeF7Select_0", "scmc-im-formplugin", new Object[0]));
		}
		showParameter.getListFilterParameter().getQFilters()
				.add(new QFilter("material", QCP.equals, materialInvInfo.getLong("masterid_id")));
	}

	/**
	 * 选择仓库
	 *
	 * @param showParameter
	 * @param bill
	 */
	private void beforeWarehouse(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill) {
		// 库存组织
		DynamicObject org = (DynamicObject) bill.getValue("org");
		if (org == null) {
			// With no org, shows a tip and cancels the event, so the dialog does not open.
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
			e.setCancel(true);
			return;
		} else {
			String formId = this.getModel().getDataEntityType().getName();
			// A false result means the isolation helper set no filter, and the lookup then falls
			// back to every warehouse id the helper returns for the org.
			Boolean result = WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId, org, showParameter);
			if (!result) {
				Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
				showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, allWhs));
			}
		}
	}

	/***
	 * 点击库位字段时的事件 前需要先录入仓库；
	 * 
	 * @param showParameter
	 * @param bill
	 */
	private void beforeLocation(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, int rowIndex) {
		// Reads the warehouse from the focused entry row; the location filter itself is built by
		// the warehouse helper from that record.
		DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse", rowIndex);
		if (null == warehouse) {
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE(), new Object[0]));
			e.setCancel(true);
		} else {
			QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
			showParameter.getListFilterParameter().setFilter(qFilter1);
		}
	}

	/**
	 * 增加库存组织的选择过滤：在有权限且已启用的库存组织范围内选择
	 *
	 * @param showParameter
	 */
	private void beforeOrg(ListShowParameter showParameter) {
		String formid = this.getModel().getDataEntityType().getName();
		// Uses the lookup's app id along with the form id to get the permitted, started inventory
		// orgs.
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, showParameter.getAppId());
		showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, orgIdList));
	}

	private void beforeBizType(String formid, ListShowParameter showParameter) {
		List<QFilter> filterList = new ArrayList<>(3);
		QFilter qFilter1 = new QFilter("billentity.billform", QCP.equals, formid);
		QFilter qFilter2 = new QFilter("status", QCP.equals, StatusEnum.AUDIT.getValue());
		QFilter qFilter3 = new QFilter("enable", QCP.equals, "1");
		filterList.add(qFilter1);
		filterList.add(qFilter2);
		filterList.add(qFilter3);
		showParameter.getListFilterParameter().setQFilters(filterList);
	}

	/**
	 * 进行F7选择时，根据已录入的单据类型进行过滤
	 *
	 * @param formId
	 * @param showParameter
	 */
	private void beforeBizTypeSelect(String formId, ListShowParameter showParameter) {

		// Restricts business types to those the helper links to the chosen bill type for this
		// form.
		DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("请先录入单据类型。", "ImBillBeforeF7Select_1", "scmc-im-formplugin", new Object[0]));
		}
		List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formId);

		Object[] objects = { 1037687972641726464L, 1037688326724870144L };
		// Removes one fixed business type id from the other-inbound bill's list and a different
		// one from the other-outbound bill's list; remove(Object) drops its first occurrence.
		if ("im_otherinbill".equals(formId) && bizTypeIds.contains(objects[0])) {
			bizTypeIds.remove(objects[0]); // 其他入库单增加校验过滤
		} else if ("im_otheroutbill".equals(formId) && bizTypeIds.contains(objects[1])) {
			bizTypeIds.remove(objects[1]); // 其他出库单增加校验过滤
		}
		if (bizTypeIds != null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, bizTypeIds));
		}
	}

	/**
	 * 过滤行类型
	 *
	 * @param showParameter
	 * @param formId
	 */
	private void beforeLineType(ListShowParameter showParameter, String formId) {
		// Narrows line types to the list tied to the business type, then, except on
		// purchase-receipt bills, keeps only line types whose service attribute entity is
		// "bd_material".
		DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
		List<Long> bizTypes = new ArrayList<>(16);
		List<Long> lineTypes = new ArrayList<>(16);
		if (bizType == null) {
			throw new KDBizException(ResManager.loadKDString("请先录入业务类型。", "ImBillBeforeF7Select_2", "scmc-im-formplugin", new Object[0]));
		}

		bizTypes.add(bizType.getLong("id"));
		Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
		// An empty map leaves lineTypes as the empty list, so the lookup is filtered to no ids.
		if (lineTypeByBillType.size() != 0) {
			LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
			// The allowed line-type ids are the value of the first QFilter in the helper's
			// parameter.
			lineTypes = (List<Long>) lineTypeParam.getLineTypeQf()[0].getValue();
			if (lineTypes != null && !"im_purreceivebill".equals(formId)) {
				// Loads the candidate line types in one cached query, so each id below is checked
				// against the map without another query.
				Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_linetype",
						new QFilter("id", QCP.in, lineTypes).toArray());
				Iterator<Long> iterator = lineTypes.iterator();
				while (iterator.hasNext()) {
					Long next = iterator.next();
					DynamicObject lineType = dynamicObjectMap.get(next);
					if (lineType == null) {
						// Ids with no loaded record are dropped, as are those whose entity is not
						// "bd_material".
						iterator.remove();
					} else {
						DynamicObject entity = lineType.getDynamicObject("serviceattribute").getDynamicObject("entity");
						String entityNum = entity.getString("number");
						if (!"bd_material".equals(entityNum)) {
							iterator.remove();
						}
					}
				}
			}

		}
		showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, lineTypes));
	}

	/**
	 * Adds the material-type condition only when the category gives a non-empty list, and appends
	 * qFilter to the list parameter either way.
	 */
	private void getMaterialFilterByMaterialType(ListShowParameter showParameter, QFilter qFilter, String bizCategory) {
		List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
		if (materialTypes != null && materialTypes.size() != 0) {
			qFilter.and("masterid.materialtype", QCP.in, materialTypes);
		}
		showParameter.getListFilterParameter().getQFilters().add(qFilter);
	}

	/**
	 * 设置存货状态过滤
	 */
	@SuppressWarnings("unused")
	private void setInvTypeF7Filter(BeforeF7SelectEvent e, Set<Object> invStatusIds) {

		ListFilterParameter listFilterParameter = ((ListShowParameter) e.getFormShowParameter())
				.getListFilterParameter();
		QFilter f = new QFilter("id", QCP.in, invStatusIds);
		f.and(new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue()));
		listFilterParameter.setFilter(f);
	}

	/**
	 * 设置存货状态与类型过滤
	 */
	private void setInvTypeOrStatusF7Filter(BeforeF7SelectEvent e, Set<Object> invTypeOrStatusIds) {

		ListFilterParameter listFilterParameter = ((ListShowParameter) e.getFormShowParameter())
				.getListFilterParameter();
		QFilter f = new QFilter("id", QCP.in, invTypeOrStatusIds);
		f.and(new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue()));
		listFilterParameter.setFilter(f);
	}

	/**
	 * Returns the operator-group ids from bd_operator rows for this user that are inventory-type,
	 * not invalid and inside the org's inventory groups; an empty list means none.
	 */
	private ArrayList<Long> getOperatorGroupByUser(long userId, DynamicObject org) {
		// 用于存操作员组id
		ArrayList<Long> operatorGroupList = new ArrayList<>();
		// 操作员ID
		QFilter qFilter1 = new QFilter("operatorid", QCP.equals, userId);

		QFilter qFilter2 = new QFilter("opergrptype", QCP.equals, this.getOperatorGroupType());
		qFilter2.and("invalid", QCP.equals, InvalidEnum.NO.getValue());

		QFilter qFilter3 = new QFilter("operatorgrpid", QCP.in,
				this.getOperatorGroupByOrg((Long) org.getPkValue()));

		// Results come back keyed by operator record, so one group id appears once for each
		// matching operator row.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
				new QFilter[] { qFilter1, qFilter2, qFilter3 });
		if (null != map && !map.isEmpty()) {
			ArrayList<DynamicObject> list = new ArrayList<>(map.values());
			for (int i = 0; i < list.size(); i++) {
				operatorGroupList.add(list.get(i).getLong("operatorgrpid"));
			}
			return operatorGroupList;
		} else {
			return operatorGroupList;
		}
	}

	/**
	 * Returns the pks of enabled inventory-type operator groups that the base-data filter makes
	 * visible to this org, or an empty list when none match.
	 */
	private ArrayList<Long> getOperatorGroupByOrg(long orgId) {
		// 用于存操作员组id
		ArrayList<Long> operatorGroupList;
		operatorGroupList = new ArrayList<Long>();
		// The base-data filter for bd_operatorgroup and this org decides which groups count as the
		// org's.
		QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) orgId);
		QFilter qFilter2 = new QFilter("operatorgrouptype", QCP.equals, this.getOperatorGroupType());
		qFilter2.and("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[] { qFilter1, qFilter2 });
		if (map == null || map.isEmpty()) {
			return operatorGroupList;
		} else {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			for (int i = 0; i < list.size(); i++) {
				operatorGroupList.add((Long) list.get(i).getPkValue());
			}
			return operatorGroupList;
		}

	}

	/**
	 * Every operator and group filter here uses the inventory manager group type.
	 */
	private String getOperatorGroupType() {
		// 库存管理员
		return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
	}

	private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
		List<Long> ids = new ArrayList<>();
		if (locationCol == null || locationCol.size() == 0) {
			return ids;
		}
		for (DynamicObject locDym : locationCol) {
			DynamicObject location = locDym.getDynamicObject("location");
			ids.add(Long.valueOf(location.getPkValue().toString()));
		}
		return ids;

	}

	/**
	 * Read through the view on each call rather than stored.
	 */
	private IDataModel getModel() {
		return this.getView().getModel();
	}

	private IFormView getView() {
		return this.view;
	}

	/**
	 * 单据是否为库存初始化单或库位调整单
	 */
	private boolean isInitBill() {
		// Returns true for both im_initbill and im_locationtransfer, ignoring case.
		String formId = this.getModel().getDataEntityType().getName();
		return "im_initbill".equalsIgnoreCase(formId)
				|| "im_locationtransfer".equalsIgnoreCase(formId);
	}

	/**
	 * 存货方案为空时，非库存初始化类单据提示不能为空
	 */
	private void inventoryNotAllowNull() {
		// Initialization-type bills may have no scheme; every other bill is stopped with the
		// scheme-required error.
		if (!isInitBill()) {
			throw new KDBizException(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INVVENTORY_NOT_NULL()));
		}
	}
}
