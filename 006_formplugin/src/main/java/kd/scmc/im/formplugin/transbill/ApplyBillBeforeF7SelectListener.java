/*
 * Narrows the selection lists that this form's base-data fields open, using values already entered
 * on the bill. beforeF7Select picks a handler by the name of the field being opened. Each handler
 * reads header values or values from the current billentry row through the view's model. It then
 * sets or adds a QFilter on the ListShowParameter, cancels the event with a "please select"
 * notification, or throws KDBizException when a field it depends on is empty. The only state is
 * the view given to the constructor. Handlers expect fields to be filled in order: bill type
 * before business type, business type before line type, and these before material, because later
 * filters are built from earlier values.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.OrgHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.IMStringUtils;

/**
 * description: 这个类专门设置调拨申请单的F7过滤条件和控制
 *  
 */
public class ApplyBillBeforeF7SelectListener implements BeforeF7SelectListener {
	/**
	 * Property path added to the material filter when the business type's domain is "6", so only
	 * materials whose master record has this flag set to true are offered.
	 */
	private static final String		MASTERID_ENABLEVMI	= "masterid.enablevmi";
	private static final String APPLYDEPT = "applydept";
	/**
	 * Every handler reads its data through this view's model; it is set once in the constructor,
	 * so one listener instance serves one form view.
	 */
	private IFormView view = null;
	public ApplyBillBeforeF7SelectListener(IFormView view) {
		this.view = view;
	}
	
	public IDataModel getModel() {
		return this.view.getModel();
	}
	
	
	public IFormView getView() {
		return this.view;
	}

	/**
	 * Reads the current billentry row index and that row's material before dispatching, even for
	 * header fields that never use them. Field keys with no case reach default and leave the list
	 * as the platform builds it.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey =e.getProperty().getName();
		IDataModel bill = getModel();
		// The cast assumes each picker routed here opens as a list.
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		int rowindex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material",rowindex);
		switch(fieldKey) {
			case "org":
				beforeSelectOrg(e);
				break;
			case "location":
				beforeSelectLocation(e);
				break;
			case "unit":
				beforeSelectUnit(e);
				break;
			case "material":
				beforeSelectMaterial(e);
				break;
			case "materialmasterid":
				beforeSelectMaterialmasterid(e);
				break;
			case "lot":
				beforeSelectLot(e, fieldKey);
				break;
			case "biztype":
				beforeSelectBiztype(e);
				break;
			case "linetype":
				beforeLineType(e, getModel().getDataEntityType().getName());
				break;
			case "bizoperatorgroup":
				beforeSelectOperatorGroup(e);
				break;
			case "bizoperator":
				beforeSelectOperator(e);
				break;
			case "bizdept":
				beforeSelectBizDept(e);
				break;
			case "applyuser":
				DynamicObject org = (DynamicObject) bill.getValue("org");
				applyUsertSelect(e, showParameter, org);
				break;
			case "mversion":
				// The version list depends on the row's material, so throwing here stops the
				// picker and shows the message instead of opening an unfiltered list.
				if (materialInvInfo == null) {
					throw new KDBizException(ResManager.loadKDString("请先选择物料", "ApplyBillBeforeF7SelectListener_0", "scmc-im-formplugin", new Object[0]));
				}
				// Adds to the existing filter list rather than calling setFilter, so conditions
				// already on the list stay; versions are matched on the material's master id
				// stored under masterid_id.
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("material", "=", materialInvInfo.getLong("masterid_id")));
				break;
			case "configuredcode":
			// Both keys go to one helper, which picks the filter from the key.
			case "tracknumber":
				beforeTrackNumOrConfigCode(showParameter,rowindex,fieldKey);
				break;
			default:
		}
	}

	// 配置号按当前行物料过滤，跟踪号使用通用过滤
	private void beforeTrackNumOrConfigCode(ListShowParameter showParameter,int rowIndex, String field) {
		// For configured code with no material on the row, qFilter stays null and is passed to
		// setFilter as is.
		QFilter qFilter = null;
		if(field.equalsIgnoreCase("configuredcode")) {
			Object value = this.getModel().getValue("material",rowIndex);
			if(value != null) {
				DynamicObject material = (DynamicObject)value;
				qFilter = InvBillHelper.getConfigureCodeFilter(material.get("masterid.id"));
			}
		}else {
			qFilter = InvBillHelper.getTrackNumberFilter();
		}
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	//业务部门过滤：业务组织及其所有下级行政组织
	public void beforeSelectBizDept(BeforeF7SelectEvent e) {
		commonDeptFilter(e, "bizorg");
	}
	
	/**
	 * Shared check for department pickers: the org in field orgkey must be filled. Otherwise the
	 * user sees "please select" followed by that field's display name, and the picker is
	 * cancelled. Example: business org 100 with administrative sub-orgs [101, 102] produces id in
	 * [101, 102, 100].
	 */
	private void commonDeptFilter(BeforeF7SelectEvent e, String orgkey) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObject bizOrg = (DynamicObject) getModel().getValue(orgkey);
		if(CommonUtils.isNull(bizOrg)) {
			String displayName = getControlDisplayName(orgkey);
			getView().showErrorNotification(IMStringUtils.append(
					ResManager.loadKDString("请选择", "ApplyBillBeforeF7SelectListener_1", "scmc-im-formplugin", new Object[0]),
					new Object[] {displayName}));
			e.setCancel(true);
			return;
		}
		
		// Asks for every sub-org id in the administrative view, passing false as the last
		// argument. The org's own id is then appended, so the org itself can also be chosen.
		List<Long> orgIdlist = OrgServiceHelper.getOrgAllSubIds(
				Long.parseLong(bizOrg.getPkValue().toString()),
				OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(),false);
		// If no sub-org ids come back, no filter is set at all; the org's own id is not added in
		// that case either.
		if(!CommonUtils.isNull(orgIdlist)) {
			orgIdlist.add(Long.valueOf(bizOrg.getPkValue().toString()));
			showParameter.getListFilterParameter().setFilter(new QFilter("id","in",orgIdlist));
		}
	}

	public void beforeSelectOperator(BeforeF7SelectEvent e) {
		commonOperatorFilter(e, "bizorg", "bizoperatorgroup");
	}
	
	/**
	 * 
	 * @param e
	 * @param orgkey	业务组织字段KEY
	 * @param operatorgroupkey	业务员组字段KEY
	 */
	private void commonOperatorFilter(BeforeF7SelectEvent e, String orgkey, String operatorgroupkey) {
		// Builds the operator list from three group conditions. The first is the core filter the
		// operator-group field would apply on the current model. The second is the base-data
		// filter of bd_operatorgroup for the business org. The third is enabled status. Operators
		// whose operatorgrpid is in the matching group ids are then offered, and only those with
		// invalid equal to InvalidEnum.NO.
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObject currentBizOrg = (DynamicObject) getModel().getValue(orgkey);
		if(CommonUtils.isNull(currentBizOrg)) {
			String displayName = getControlDisplayName(orgkey);
			getView().showErrorNotification(IMStringUtils.append(ResManager.loadKDString("请选择", "ApplyBillBeforeF7SelectListener_1", "scmc-im-formplugin", new Object[0]), new Object[] {displayName}));
			e.setCancel(true);
			return;
		}
		
		// Assumes the group field exists on the form as a BasedataEdit; its property supplies the
		// core filter reused below.
		BasedataEdit control = (BasedataEdit) this.getView().getControl(operatorgroupkey);
		BasedataProp property = (BasedataProp) control.getProperty();
		FilterBuilder buildCoreFilter = property.buildCoreFilter(this.getModel());
		QFilter filterGridFilter = buildCoreFilter.getQFilter();
		
		long bizOrgId = Long.parseLong(currentBizOrg.getPkValue().toString());
		QFilter operatorGroupIdFilter = BaseDataServiceHelper
				.getBaseDataFilter("bd_operatorgroup", Long.valueOf(bizOrgId));
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper
				.loadFromCache("bd_operatorgroup", "id", new QFilter[] { 
						filterGridFilter, operatorGroupIdFilter,
						enableFilter });
		// When no group matches, no filter is set. The map's keys are copied into a list because
		// the in condition is built from that list.
		if(!CommonUtils.isNull(currentBizOrgBizOperatorGroup)) {
			Set<Object> keySet = new HashSet(currentBizOrgBizOperatorGroup.keySet());
			QFilter qFilter = new QFilter("operatorgrpid","in",new ArrayList(keySet));
			qFilter.and(new QFilter("invalid","=",InvalidEnum.NO.getValue()));
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	

	
	public void beforeSelectOperatorGroup(BeforeF7SelectEvent e) {
		commonOperatorGroupFilter(e, "bizorg", "bizoperator");
	}
	
	/*
	 * 参数一：beforeF7select事件
	 * 参数二：业务组织字段key
	 * 参数三：业务员字段key
	*/ 
	private void commonOperatorGroupFilter(BeforeF7SelectEvent e, String orgkey, String operatorkey) {
		// Works in the reverse direction from the operator filter: the group list is limited to
		// groups of the operator already chosen. It still needs the business org first.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject currentBizOrg = (DynamicObject)  getModel().getValue(orgkey);
		if(CommonUtils.isNull(currentBizOrg)) {
			String displayName = getControlDisplayName(orgkey);
			getView().showErrorNotification(IMStringUtils.append(ResManager.loadKDString("请选择","ApplyBillBeforeF7SelectListener_1", "scmc-im-formplugin", new Object[0]),
					new Object[] {displayName}));
			e.setCancel(true);
			return;
		}
		
		DynamicObject bizoperator = (DynamicObject) getModel().getValue(operatorkey);
		if(CommonUtils.isNull(bizoperator)) {
			// With no operator chosen, the list is filtered on id = 0 rather than left open.
			showParameter.getListFilterParameter().setFilter(new QFilter("id","=",0));
        	return;
		}
		
		// Reloads the operator from cache to reach its operatorid. It then collects operatorgrpid
		// from every bd_operator row sharing that operatorid. Example: rows with groups 11 and 12
		// produce id in [11, 12].
		bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(),"bd_operator");
		QFilter qFilter01 = new QFilter("operatorid","=",bizoperator.getDynamicObject("operatorid").getPkValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",new QFilter[]{qFilter01});
		// When no rows share the operatorid, no filter is set.
		if(map.size() != 0) {
			ArrayList<DynamicObject> list = new ArrayList<>(map.values());
			ArrayList<Long> groupList = new ArrayList<Long>();
			for(int i = 0;i <list.size();i++) {
				groupList.add(list.get(i).getLong("operatorgrpid"));
			}
			showParameter.getListFilterParameter().setFilter(new QFilter("id","in",groupList));
		}
	}
	
	
	/**
     * F7选择组织过滤，只显示当前用户有权限的组织
     *
     * @param e
     */
    public void beforeSelectOrg(BeforeF7SelectEvent e) {
        // The user id string from the request context is converted to Long. Permitted org ids are
        // then fetched for that user, the form's app id, this entity's name and the permission
        // item passed as given.
        String userID = RequestContext.get().getUserId();
        String entityName = getModel().getDataEntityType().getName();
        final String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIdList = PermissionServiceHelper.getAllPermissionOrgs(
                Long.valueOf(userID), appId, entityName, "47156aff000000ac");
        // Set even when the permitted list is empty, which yields id in an empty list.
        QFilter qFilter = new QFilter("id", "in", orgIdList);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
	
	
	/**
	 * 仓位过滤，根据当前行的仓库过滤
	 * 
	 * @param e
	 */
	public void beforeSelectLocation(BeforeF7SelectEvent e) {

		IDataModel model = this.getModel();
		int rowindex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject warehouse =(DynamicObject) model.getValue("warehouse",rowindex);
		commonLocationFilter(warehouse, e);

	}

	private void commonLocationFilter(DynamicObject warehouse, BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		// With no warehouse on the row, the picker is cancelled silently, with no notification,
		// unlike the department and operator handlers.
		if(CommonUtils.isNull(warehouse)) {
			e.setCancel(true);
		}else {
			// WarehouseHelper builds the location filter from the warehouse object.
			QFilter qFilter =WarehouseHelper.buildLocationQFilter(warehouse);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	
	/**
	 * Collects the primary keys of the object held under locationkey in each row. It returns an
	 * empty list for an empty collection. Each row must hold a non-null object under that key,
	 * because getPkValue is called on it directly.
	 */
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol,String locationkey){
		List<Long> ids = new ArrayList<>(locationCol.size());
		if(CommonUtils.isNull(locationCol)||locationCol.size()==0) {
			return ids;
		}
		for(DynamicObject locDym:locationCol) {
			DynamicObject location = locDym.getDynamicObject(locationkey);
			ids.add(Long.valueOf(location.getPkValue().toString()));
		}
		return ids;
	}
	
	
	/**
	 * description: 根据物料的basedata辅助单位设置过滤
	 *  
	 * @param e
	 */
	public void beforeSelectUnit(BeforeF7SelectEvent e) {
		IDataModel bill = getModel();
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Picks the master material: the materialmasterid field when the entry has one, otherwise
        // the material field.
        Long masterMaterialId = 0L;
        Object material = bill.getValue("material", rowIndex);
        Object masterMaterial = material;
        if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
            masterMaterial=   bill.getValue("materialmasterid", rowIndex);
        }
        // The value is either a DynamicObject, whose primary key is cast to Long, or a raw value
        // cast to Long directly.
        if (masterMaterial instanceof DynamicObject) {
            masterMaterialId=(Long) ((DynamicObject)masterMaterial).getPkValue();
        }else{
            masterMaterialId=(Long)masterMaterial;
        }
        
		DynamicObject baseUnit=(DynamicObject) bill.getValue("baseunit", rowIndex);
		
		// With no base unit on the row, 0 is passed as the source unit id.
		Long srcmuId = baseUnit == null? 0L:Long.valueOf(baseUnit.getPkValue().toString());
		
		// "1" and TRUE are passed as given. The returned unit ids become an id in filter, so an
		// empty result leaves no unit selectable.
		List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.TRUE);
		
		QFilter qFilter = new QFilter("id","in",unitIds);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}
	

	/**
	 * description: 物料过滤
	 *  
	 * @param e
	 */
	public void beforeSelectMaterial(BeforeF7SelectEvent e) {
		IDataModel bill = getModel();
		// Bill type is checked before org, so the picker throws without a bill type even when org
		// is empty. With org empty, no filter is set.
		DynamicObject org = (DynamicObject) bill.getValue("org");
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObject billType = (DynamicObject) bill.getValue("billtype");
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("请先录入单据类型。", "ApplyBillBeforeF7SelectListener_1", "scmc-im-formplugin", new Object[0]));
		}
		if(!CommonUtils.isNull(org)) {
			// Both the master material and this record must have status "C" and enable "1".
			QFilter qFilter = new QFilter("masterid.status","=","C");
			qFilter.and("masterid.enable","=","1")
				.and("status", "=", "C")
				.and("enable", "=", "1");
			// Business type and line type are only required when the form has a biztype field.
			// Line type is read from the header, not from the entry row.
			if(MetaDataHelper.isExistField(bill, "biztype")) {
				DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
				if (bizType == null) {
					throw new KDBizException(ResManager.loadKDString("请先录入业务类型。", "ApplyBillBeforeF7SelectListener_2", "scmc-im-formplugin", new Object[0]));
				}
				if(!CommonUtils.isNull(bizType)) {
					DynamicObject lineType = (DynamicObject) bill.getValue("linetype");
					if (lineType == null) {
						throw new KDBizException(ResManager.loadKDString("请先录入行类型。", "ApplyBillBeforeF7SelectListener_3", "scmc-im-formplugin", new Object[0]));
					}
					
					// Only filter[0] from the returned array is used. Its value, unless null or 1,
					// is placed straight into a SQL subquery on service attributes. Example: value
					// 5 yields masterid.id in (select fid from t_bd_mtsserviceattribute where
					// fbasedataid = 5).
					QFilter[] filter  =  BillTypeMaterialHelper.getQFilterByLineType((Long) billType.getPkValue(), (Long) bizType.getPkValue(), (Long)lineType.getPkValue(),true);
		             
					if(filter!=null) {
						Object value = filter[0].getValue();
		                if (value!=null&&!value.equals(1)) {
		                    QFilter serviceAttrFilter=QFilter.sqlExpress("masterid.id", "in", " ( select fid from t_bd_mtsserviceattribute where fbasedataid = "+value+" ) ");
		                    qFilter.and(serviceAttrFilter);
		                }
		            }
					String domain = bizType.getString("domain");
					// Domain "6" adds the VMI flag condition; any other domain adds material types
					// mapped from the business category. An empty mapping adds nothing.
					if("6".equals(domain)) {
						qFilter.and(MASTERID_ENABLEVMI, "=", Boolean.TRUE);
					}else {
						String bizCategory = bizType.getString("bizcategory");
						List<String> materialTypes =BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
						if(materialTypes.size() != 0) {
							qFilter.and("masterid.materialtype","in",materialTypes);
						}
					}
				}
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	
	
	/**
	 * description: 物料过滤
	 *  
	 * @param e
	 */
	public void beforeSelectMaterialmasterid(BeforeF7SelectEvent e) {
		// Filters master material records directly, so the conditions use plain status, enable and
		// materialtype without the masterid prefix. Unlike the material picker, it needs neither a
		// bill type nor a line type.
		IDataModel bill = getModel();
		DynamicObject org = (DynamicObject) bill.getValue("org");
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		if(!CommonUtils.isNull(org)) {
			QFilter qFilter1 = new QFilter("status", "=", "C");
			QFilter qFilter2 = new QFilter("enable", "=", "1");
			// This method replaces the whole filter list. When the business type is set but its
			// category maps to no material types, only the status and enable filters apply. When
			// the business type is empty, nothing is set at all.
			if(MetaDataHelper.isExistField(bill, "biztype")) {
				DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
				if(!CommonUtils.isNull(bizType)) {
					String bizCategory = bizType.getString("bizcategory");
					List<String> materialTypes =BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
					if(materialTypes == null || materialTypes.size() == 0) {
						showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1,qFilter2));
						return;
					}
					QFilter qFilter5 = new QFilter("materialtype","in",materialTypes);
					showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1,qFilter2,qFilter5));
				}
			} else {
				showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1,qFilter2));
			}
		}		
	}

	
	/**
	 * description: 批号维度过滤
	 *  
	 * @param e
	 * @param fieldKey 批号维度控件字段key
	 */
	public void beforeSelectLot(BeforeF7SelectEvent e, String fieldKey) {
		// Passes the bill, the current entry row and the path "billentry." plus the field key,
		// giving "billentry.lot" here. LotMainFileHelper decides and applies the lot filter.
		IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity();
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject selectEntry = model.getEntryRowEntity("billentry",rowIndex);
		String lotidField = "billentry." + fieldKey;
		//判断批号维度开关,调用通用方法设置
		LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
	}
	
	
	/**
	 * description: 业务类型过滤
	 *  
	 * @param e
	 */
	public void beforeSelectBiztype(BeforeF7SelectEvent e) {
		// Bill type is required. Business types are looked up by bill type id and this form's
		// entity name. A null result sets no filter, and an empty list yields id in an empty list.
		DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
		if (billType==null) {
			throw  new KDBizException(ResManager.loadKDString("请先录入单据类型。", "ApplyBillBeforeF7SelectListener_1", "scmc-im-formplugin", new Object[0]));
		}
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		String formid = getModel().getDataEntityType().getName();
		List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(),formid);
		if(bizTypeIds!=null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id","in",bizTypeIds));
		}
	}
	
	/**
	 * description: 行类型过滤，只保留服务属性实体为物料的行类型
	 *  
	 * @param e
	 */
	private void beforeLineType(BeforeF7SelectEvent e,String formId) {
		// Offers only the line types mapped to the current business type whose service attribute
		// entity has the number bd_material.
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		List<Long> bizTypes = new ArrayList(16);
		List<Long> lineTypes = new ArrayList(16);
		if(bizType==null) {
			throw new KDBizException(ResManager.loadKDString("请先录入业务类型。", "ApplyBillBeforeF7SelectListener_2", "scmc-im-formplugin", new Object[0]));
		}
		bizTypes.add(bizType.getLong("id"));
		// The returned map is keyed by business type id. When it is not empty, an entry for this
		// id is expected.
		Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
		if(lineTypeByBillType.size() != 0) {
			LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
			// The first filter's value is read as the list of allowed line type ids.
			lineTypes = (List<Long>) lineTypeParam.getLineTypeQf()[0].getValue();
			if(lineTypes != null ) {
				// Loads those line types from cache, then drops each id that did not load or whose
				// service entity number is not bd_material. Example: [7, 8, 9], where 8 is not
				// found and 9 belongs to another entity, leaves [7].
				Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_linetype", new QFilter("id", "in", lineTypes).toArray());
				Iterator<Long> iterator = lineTypes.iterator();
				while(iterator.hasNext()){
					Long next = iterator.next(); 
					DynamicObject lineType = dynamicObjectMap.get(next);
					if(lineType == null){
						iterator.remove();
						continue;
					} 
					DynamicObject entity = lineType.getDynamicObject("serviceattribute").getDynamicObject("entity");
					String entityNum = entity.getString("number");
					if(!"bd_material".equals(entityNum)) {
						iterator.remove();
						continue;
					}
				}
			}
		}
		// Set even when the map was empty. In that case lineTypes is still the empty starting
		// list, so no line type can be chosen.
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lineTypes));
	}
	
	/**
	 * Gives the field label used in the "please select" messages, or "" when the form has no such
	 * control.
	 */
	private String getControlDisplayName(String key) {
		BasedataEdit edit = (BasedataEdit) this.getView().getControl(key);
		if (edit == null) {
			return "";
		}
		IDataEntityProperty orgProp = edit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		return displayName.toString();
	}
	

	/**
	 * Apply user needs the org first. The list is told to include all subordinates through the
	 * isIncludeAllSub custom parameter.
	 */
	private void applyUsertSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, DynamicObject org) {
    	if (org == null) {
    		this.getView().showErrorNotification(ResManager.loadKDString("请选择申请组织", "MaterialReqBillPlugin_9", "scmc-im-formplugin", new Object[0]));
    		e.setCancel(true);
    		return;
    	}
        showParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        DynamicObject applyDept = (DynamicObject) getModel().getValue(APPLYDEPT);
        // Only when an apply department is chosen is the list limited to users whose entry
        // department is among the department's child org ids from OrgHelper. Without a department,
        // only the custom parameter applies.
        if (applyDept != null) {
            List<Long> orgidList = OrgHelper.getChildOrgId(this.getModel().getDataEntityType().getName(),
                    (Long) applyDept.getPkValue(), Boolean.TRUE, APPLYDEPT);
            showParameter.getListFilterParameter().setFilter(new QFilter("entryentity.dpt", "in", orgidList));
        }
	}
	
}
