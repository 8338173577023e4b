/*
 * Builds the filters and field behaviour that inventory report filter forms rely on. The F7
 * handlers read the org field named by orgLogo and the paired "from"/"to" fields from the form
 * model, then add QFilters or custom params to the lookup's ListShowParameter. The change handlers
 * enable, show or clear dependent fields. The static builders turn a FilterInfo into QFilters or
 * filter DataSets for the report query. The custom param "HasPermissionAndStartedInvOrg" is the
 * shared state: checkBillPermission or doBillPermission writes it as a JSON id list, and initOrg,
 * initMultiOrg, beforeF7SelectOrg and beforeF7SelectAccountOwnerFrom read it, so the permission
 * check has to run before them.
 */
package kd.scmc.im.report.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.report.helper.ReportGeneralOpHelper;
import kd.scmc.im.utils.CommonUtils;

/**
 * 报表公共的查询条件和过滤条件操作类
 * 
 */
public class ReportCommonFilterOrChangeOp {

	/**
	 * Algo key passed to QueryServiceHelper.queryDataSet when filterOwner and filterKeeper load
	 * the org, supplier and customer number tables.
	 */
	private static String algoKey = ReportCommonFilterOrChangeOp.class.getName();

	/**
	 * Maximum number of values formatDisplayFilterField keeps per filter group. For example, a
	 * group with 25 values is cut to its first 20, followed by "......".
	 */
	private static final int formatDisplayFilterFieldLength = 20;

	/**
	 * 描述：物料分类标准 beforeF7Select 事件
	 * 
	 * @param showParameter 列表框
	 * @param orgLogo       组织字段key；key:value==》字段id:字段名称，如：org:库存组织
	 * @param orgIsMust     组织字段是否必录；true：必录；false：非必录
	 */
	public static void beforeMaterialgroupstandard(ListShowParameter showParameter, String orgLogo,
			boolean orgIsMust, IFormView view) {
		// 过滤物料分类（过滤出绑定到【库存组织】的物料分类标准）
		Object org = view.getModel().getValue(orgLogo);
		// Only a required org may be missing here. An optional null org matches neither instanceof
		// branch below, so the list is left unfiltered.
		if (org == null && orgIsMust) {
			throw new KDBizException(ResManager.loadKDString("库存组织不能为空", "ReportCommonFilterOrChangeOp_0",
					"scmc-im-report", new Object[0]));
		}

		// 基础资料标准物料分类：当【库存组织】选择了某组织A后，再点击【物料分类标准】时，只能选给组织A绑定的那个【基础资料标准物料分类】

		// 基础资料标准物料分类：当【库存组织】选择了多个组织A,B,C后，再点击【物料分类标准】时，只能选给组织A或B或C那个【基础资料标准物料分类】
		if (org instanceof DynamicObject) {
			// For one org, the bd service returns the ids of the group standards bound to that
			// org's pk. setFilter replaces the list's main filter rather than appending to the
			// QFilters list.
			Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupStandard", new Object[] { "bd_material",
							((DynamicObject) org).getPkValue(), Boolean.TRUE });
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
		} else if (org instanceof DynamicObjectCollection) {
			// A required org that is an empty multi-select collection is rejected the same way as
			// null. An optional empty collection falls through with no filter.
			if (((DynamicObjectCollection) org).size() == 0 && orgIsMust) {
				throw new KDBizException(ResManager.loadKDString("库存组织不能为空",
						"ReportCommonFilterOrChangeOp_0", "scmc-im-report", new Object[0]));
			} else if (((DynamicObjectCollection) org).size() != 0) {
				// Collects the org id of each multi-select row from its fbasedataid_id column, so
				// the service can return the standards of any of these orgs.
				List<Long> createOrgIds = new ArrayList<>();
				for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
					createOrgIds.add(dynamicObject.getLong("fbasedataid_id"));
				}
				Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
						"IMasterDataStandardService", "getGroupStandardByOrgs", new Object[] { "bd_material",
								createOrgIds, Boolean.TRUE });
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
			}
		}
	}

	/**
	 * 描述：物料编码 beforeF7Select 事件
	 * 
	 * @param showParameter 列表框
	 * @param orgLogo       组织字段key；key:value==》字段id:字段名称，如：org:库存组织
	 * @param orgIsMust     组织字段是否必录；true：必录；false：非必录
	 */
	public static void beforeF7MaterialNumber(ListShowParameter showParameter, String orgLogo,
			boolean orgIsMust, IFormView view) {
		// 过滤物料编码（过滤出绑定到【库存组织】的物料）
		setShowParameterByOry(showParameter, orgLogo, orgIsMust, view);
		// setShowParameterByOry first passes the useOrgs or isShowAllNoOrg params, then the
		// overload below appends the material-group QFilter to the same parameter.
		beforeF7MaterialNumber(showParameter, view);
	}

	/**
	 * 
	 * 描述：【物料编码】根据物料分类进行过滤
	 * 
	 * 
	 */
	@Deprecated
	public static void beforeF7MaterialNumber(ListShowParameter showParameter, IFormView view) {
		// 过滤物料编码（过滤出绑定到【库存组织】的物料）
		List<Object> listFrom = new ArrayList<>();
		// listFrom holds the group numbers picked in "group from" when "group to" is empty.
		// listFromTO holds an upper bound, or a lower and an upper bound, when "group to" is set.
		// The two lists are never both filled.
		List<Object> listFromTO = new ArrayList<>();
		// 过滤离【物料分类至】最近的那个值
		DynamicObject materialgroupto = (DynamicObject) view.getModel().getValue("materialgroupto");
		// 没有过滤【物料分类至】的物料
		if (materialgroupto == null) {
			// With neither group field set, materials are limited only by the chosen standard (on
			// masterid), and no group-detail lookup is done.
			DynamicObjectCollection materialgroupfrom = (DynamicObjectCollection) view.getModel()
					.getValue("materialgroupfrom");
			// 如果【物料分类自】为空，则【物料编码】只按物料分类标准过滤
			if (materialgroupfrom.isEmpty()) {
				listFrom.clear();
				listFromTO.clear();
				showParameter.getListFilterParameter().getQFilters().add(getMaterialByStandard("masterid", view));
				return;
			} else {
				for (DynamicObject dynamicObject : materialgroupfrom) {
					// Reads the number from the object at property index 1 of each multi-select
					// row.
					Object number = dynamicObject.getDynamicObject(1).get("number");
					listFrom.add(number);
					listFromTO.clear();
				}
			}
		}
		// 过滤了【物料分类至】的物料
		else {
			// 如果【物料分类自：离【物料分类至】最近的那个值】为空，则【物料编码】的过滤值为【物料分类至：编码至】以前
			DynamicObjectCollection materialgroupfrom = (DynamicObjectCollection) view.getModel()
					.getValue("materialgroupfrom");
			// "Group to" alone gives a single upper bound, so listFromTO has one element.
			if (materialgroupfrom.size() == 0) {
				listFromTO.add(materialgroupto.get("number"));
			}
			// 如果【物料分类自：离【物料分类至】最近的那个值】不为空，则【物料编码】的过滤值为【物料分类自：离【物料分类至】最近的那个值】至【物料分类至：编码至】

			else {
				// Only the first "from" row becomes the lower bound, even if several groups were
				// picked.
				Object number = materialgroupfrom.get(0).getDynamicObject(1).get("number");
				listFromTO.add(number);
				listFromTO.add(materialgroupto.get("number"));
			}
			listFrom.clear();
		}

		// Chooses the group-number condition. Several "from" values give IN, for example {A01,B02}
		// gives group.number in (A01,B02). One "to" value gives <=. A from/to pair gives >= A01
		// and <= C03. A single "from" with no "to" gives >= A01.
		QFilter qFilter = null;
		if (listFrom.size() > 1) {
			qFilter = new QFilter("group.number", "in", listFrom);
		}

		if (listFromTO.size() != 0) {
			if (listFromTO.size() == 1) {
				qFilter = new QFilter("group.number", "<=", listFromTO.get(0));
			} else {
				qFilter = new QFilter("group.number", ">=", listFromTO.get(0));
				qFilter.and("group.number", "<=", listFromTO.get(1));
			}
		} else if (listFrom.size() == 1) {
			qFilter = new QFilter("group.number", ">=", listFrom.get(0));
		}
		// "material" is the property name in bd_materialgroupdetail, unlike the "masterid" key
		// used when filtering the material list directly.
		QFilter materialf = getMaterialByStandard("material", view);
		qFilter = qFilter == null ? materialf : qFilter.and(materialf);
		List<Object> materialIds = new ArrayList<Object>();

		// Loads the group-detail rows that match the group range and standard, and collects the pk
		// of each referenced material. Rows without a material are skipped.
		DynamicObject[] materialgroupdetailIds = BusinessDataServiceHelper.load("bd_materialgroupdetail",
				"material,material.id", qFilter.toArray());
		if (materialgroupdetailIds != null && materialgroupdetailIds.length > 0) {
			DynamicObject dynamicObject;
			for (int i = 0; i < materialgroupdetailIds.length; i++) {
				dynamicObject = materialgroupdetailIds[i].getDynamicObject("material");
				if (dynamicObject != null) {
					materialIds.add(dynamicObject.getPkValue());
				}

			}
		}

		// The material list is limited to these ids. If no detail row matched, the IN list is
		// empty.
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid", "in", materialIds));
	}

	/**
	 * 
	 * 描述：【仓位】根据【仓库】的值进行过滤
	 * 
	 * 
	 */
	public static void beforeF7Location(ListShowParameter showParameter, String orgLogo, boolean orgIsMust,
			IFormView view) {
		// Mirrors the material-group logic, but on warehouse numbers. The matched warehouses'
		// location ids become the location filter.
		List<Object> listFrom = new ArrayList<>(1);
		List<Object> listFromTO = new ArrayList<>(2);
		// 过滤离【仓库至】最近的那个值
		DynamicObject warehouseTo = (DynamicObject) view.getModel().getValue("warehouseto");
		// 没有过滤【仓库至】的编码
		if (warehouseTo == null) {
			DynamicObjectCollection warehouseFromCollection = (DynamicObjectCollection) view.getModel()
					.getValue("warehousefrom");
			// 如果【仓库自】为空，则【仓位】不过滤
			if (warehouseFromCollection.isEmpty()) {
				// With no warehouse chosen at all, the location list gets no filter.
				return;
			} else {
				for (DynamicObject warehouseFrom : warehouseFromCollection) {
					Object number = warehouseFrom.getDynamicObject(1).get("number");
					listFrom.add(number);
					listFromTO.clear();
				}
			}
		}
		// 过滤了【仓库】的编码
		else {
			// 如果【仓库自：离【仓库至】最近的那个值】为空，则【仓位】的过滤值为【仓库至：编码至】以前
			DynamicObjectCollection warehouseFromCollection = (DynamicObjectCollection) view.getModel()
					.getValue("warehousefrom");
			if (warehouseFromCollection.size() == 0) {
				listFromTO.add(warehouseTo.get("number"));
			}
			// 如果【仓库自：离【仓库至】最近的那个值】不为空，则仓位】的过滤值为【仓库自：离【仓库至】最近的那个值】至【仓库至：编码至】

			else {
				// Only the first selected "warehouse from" row sets the lower bound when
				// "warehouse to" is also set.
				Object number = warehouseFromCollection.get(0).getDynamicObject(1).get("number");
				listFromTO.add(number);
				listFromTO.add(warehouseTo.get("number"));
			}
			listFrom.clear();
		}
		QFilter qFilterWarehouse = null;

		// Collects location ids, not QFilters, despite its name. It feeds the final id IN
		// condition.
		List<Long> qFilter = new ArrayList<>();
		if (listFrom.size() > 1) {
			qFilterWarehouse = new QFilter("number", "in", listFrom);
		}

		// Same case selection as for material groups. One "to" value gives number <=. A pair gives
		// a >=/<= range. A single "from" gives >=. Several "from" values keep the IN set built
		// above.
		if (listFromTO.size() != 0) {
			if (listFromTO.size() == 1) {
				qFilterWarehouse = new QFilter("number", "<=", listFromTO.get(0));
			} else {
				qFilterWarehouse = new QFilter("number", ">=", listFromTO.get(0));
				qFilterWarehouse.and("number", "<=", listFromTO.get(1));
			}
		} else if (listFrom.size() == 1) {
			qFilterWarehouse = new QFilter("number", ">=", listFrom.get(0));
		}
		if (qFilterWarehouse == null) {
			return;
		}
		// Loads the warehouses in the number range together with their location entries.
		DynamicObject[] warehouses = BusinessDataServiceHelper.load("bd_warehouse",
				"id,entryentity,entryentity.location", qFilterWarehouse.toArray());

		if (warehouses != null && warehouses.length > 0) {
			DynamicObject warehouse;
			List<Long> listallWhs = new ArrayList<>();
			Object org = view.getModel().getValue(orgLogo);
			// When the org is optional and empty, the locations of every matched warehouse are
			// allowed, with no org check.
			if (!orgIsMust && (org == null
					|| (org instanceof DynamicObjectCollection && ((DynamicObjectCollection) org).size() == 0))) {
				for (int i = 0; i < warehouses.length; i++) {
					warehouse = warehouses[i];
					List<Long> ids = WarehouseHelper.getLocationIds(warehouse.getPkValue());
					qFilter.addAll(ids);
				}
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", qFilter));

				return;
			}
			// The warehouses of one org come back as a Long array, and those of several orgs as a
			// list. Either way they form the allowed set checked below.
			if (org instanceof DynamicObject) {
				Long[] allWhs = WarehouseHelper
						.getAllWarehouseIDs(Long.valueOf(((DynamicObject) org).getPkValue().toString()));
				listallWhs = Arrays.asList(allWhs);
			} else if (org instanceof DynamicObjectCollection) {
				List<Object> listOrgId = new ArrayList<Object>();
				for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
					listOrgId.add(dynamicObject.get("fbasedataid_id"));
				}
				listallWhs = WarehouseHelper.getAllWarehouse(listOrgId);
			}
			for (int i = 0; i < warehouses.length; i++) {
				warehouse = warehouses[i];
				// A matched warehouse contributes its locations only if it belongs to the selected
				// org or orgs. A required but empty org leaves listallWhs empty, so nothing is
				// collected.
				if (listallWhs.contains(warehouse.getPkValue())) {
					List<Long> ids = WarehouseHelper.getLocationIds(warehouse.getPkValue());
					qFilter.addAll(ids);
				}
			}
		}
		// Reached also when no warehouse matched, in which case the id list is empty.
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", qFilter));
	}

	/**
	 * Handles F7 on the "to" field of each from/to pair. Where the matching "from" field has rows,
	 * it adds a lower bound number >= the first row's number. It then delegates to the "from"
	 * field's own org or standard filter, where one exists. Keys not listed here add nothing.
	 */
	public static void beforeF7SelectToValidate(ListShowParameter showParameter, String key, String orgLogo,
			boolean orgIsMust, IFormView view) {
		Object selectedNumberValue = null;
		// 所有者至
		if ("ownerto".equals(key)) {
			// Owner and keeper "to" fields depend on the chosen owner or keeper type, so they have
			// their own handlers.
			handleOwnerToBeforeF7Select(showParameter, orgLogo, orgIsMust, view);
			return;
		}
		// 管理者至
		if ("keeperto".equals(key)) {
			handleKeeperToBeforeF7Select(showParameter, orgLogo, orgIsMust, view);
		}
		// 物料分类至事件
		else if ("materialgroupto".equals(key)) {
			// With no "group from" value, the group list is filtered only by standard and org,
			// with no lower bound.
			if (((DynamicObjectCollection) view.getModel().getValue("materialgroupfrom")).size() == 0) {
				beforeF7SelectMaterialGroupFrom(showParameter, orgLogo, true, view);
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel().getValue("materialgroupfrom"))
					.get(0)).getDynamicObject(1).get("number");
			// 将物料分类号添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			beforeF7SelectMaterialGroupFrom(showParameter, orgLogo, true, view);
			return;
		}
		// 物料编码至
		else if ("materialnumberto".equals(key)) {
			// 如果【物料编码自】有值，则从【物料编码自】的值开始过滤
			if (((DynamicObjectCollection) view.getModel().getValue("materialnumberfrom")).size() != 0) {
				// The shelf-life analysis report reads and filters the material number through
				// masterid.number, not the plain number field.
				String number = "number";
				if ("im_shelflifealysrpt".equals(view.getEntityId())) {
					number = "masterid.number";
				}
				selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel().getValue("materialnumberfrom"))
						.get(0)).getDynamicObject(1).get(number);
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter(number, ">=", selectedNumberValue));
			}

			// Besides the lower bound, "material to" receives the same org params and group or
			// standard filter as "material from".
			beforeF7MaterialNumber(showParameter, orgLogo, orgIsMust, view);
			return;
		} else if ("warehouseto".equals(key)) {
			// 如果【仓库自】有值，则从【仓库自】的值开始过滤
			if (((DynamicObjectCollection) view.getModel().getValue("warehousefrom")).size() != 0) {
				selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel().getValue("warehousefrom"))
						.get(0)).getDynamicObject(1).get("number");
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("number", ">=", selectedNumberValue));
			}
			beforeF7WarehouseFrom(showParameter, orgLogo, orgIsMust, view);
			return;
		} else if ("locationto".equals(key)) {
			// 如果【仓位自】有值，则从【仓位自】的值开始过滤
			if (((DynamicObjectCollection) view.getModel().getValue("locationfrom")).size() != 0) {
				selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel().getValue("locationfrom"))
						.get(0)).getDynamicObject(1).get("number");
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("number", ">=", selectedNumberValue));
			}
			beforeF7Location(showParameter, orgLogo, orgIsMust, view);
			return;
		} else if ("projectto".equals(key)) {
			// The project, inventory scheme, configured code and track number branches only add
			// the lower bound from the first "from" row. They apply no org filter and do nothing
			// when "from" is empty.
			if (((DynamicObjectCollection) view.getModel().getValue("projectfrom")).size() == 0) {
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel().getValue("projectfrom"))
					.get(0)).getDynamicObject(1).get("number");
			// 将项目号添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			return;
		} else if ("invschemeto".equals(key)) {
			if (((DynamicObjectCollection) view.getModel().getValue("invschemefrom")).size() == 0) {
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel()
					.getValue("invschemefrom")).get(0)).getDynamicObject(1).get("number");
			// 将库存事务编码添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			return;
		} else if ("configuredcodeto".equals(key)) {
			if (((DynamicObjectCollection) view.getModel().getValue("configuredcodefrom")).size() == 0) {
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel()
					.getValue("configuredcodefrom")).get(0)).getDynamicObject(1).get("number");
			// 将配置编码添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			return;
		} else if ("tracknumberto".equals(key)) {
			if (((DynamicObjectCollection) view.getModel().getValue("tracknumberfrom")).size() == 0) {
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel()
					.getValue("tracknumberfrom")).get(0)).getDynamicObject(1).get("number");
			// 将跟踪号添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			return;
		}
	}

	/**
	 * 描述：物料分类至 beforeF7SelectMaterialGroupFrom 事件
	 * 
	 * @param showParameter 列表框
	 * @param orgLogo       组织字段key；key:value==》字段id:字段名称，如：org:库存组织
	 * @param orgIsMust     组织字段是否必录；true：必录；false：非必录
	 * @param view          表单视图
	 */
	public static void beforeF7SelectMaterialGroupFrom(ListShowParameter showParameter, String orgLogo,
			boolean orgIsMust, IFormView view) {
		// Appends the standard, org and status filter built by getMaterialGroupByStandard to the
		// list's existing QFilters.
		List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
		filters.add(getMaterialGroupByStandard(showParameter, orgLogo, orgIsMust, view));

	}

	@Deprecated
	public static void beforeF7SelectMaterialGroupFrom(ListShowParameter showParameter, IFormView view) {
		List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
		// Passes no org key and false for orgIsMust to the same builder.
		filters.add(getMaterialGroupByStandard(showParameter, null, false, view));

	}

	/**
	 * 描述：【所有者自】beforeF7Select 事件
	 * 
	 * @param showParameter
	 * @param orgLogo
	 * @param orgIsMust
	 * @param view
	 */
	public static void beforeF7SelectAccountOwnerFrom(ListShowParameter showParameter, String orgLogo,
			boolean orgIsMust, IFormView view) {
		// Collects the allowed owner ids: each org's owners, its non-zero default owner and its
		// company id.
		ArrayList<Object> list = new ArrayList<>();
		Object orgLogObject = view.getModel().getValue(orgLogo);
		// 如果组织为空，则按有权限并启用库存的组织过滤所有者
		if (!orgIsMust && (orgLogObject == null || (orgLogObject instanceof DynamicObjectCollection
				&& ((DynamicObjectCollection) orgLogObject).size() == 0))) {
			// An optional, empty org field falls back to every permitted and started inventory
			// org, read from the JSON custom param.
			String pkSet = (String) view.getFormShowParameter().getCustomParams()
					.get("HasPermissionAndStartedInvOrg");
			List<Long> createOrgIds = (List<Long>) SerializationUtils.fromJsonStringToList(pkSet, Long.class);

			for (Long orgId : createOrgIds) {
				list.addAll(OwnerHelper.getOwners(orgId));
				long defaultOwner = OwnerHelper.getDefaultOwner(orgId);
				if (defaultOwner != 0) {
					list.add(defaultOwner);
				}
				// Looks up the org's company. The record's id is treated as one more allowed
				// owner.
				list.add(OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE).get("id"));
			}
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", list));

			// The same orgFuncId value "10" is set on every path that returns from this method.
			showParameter.setCustomParam("orgFuncId", "10");
			return;

		}

		if (orgLogObject instanceof DynamicObject) {
			// The single-org pk is cast straight to long, so it must be a Long value.
			long orgId = (long) ((DynamicObject) orgLogObject).getPkValue();
			// 组织所属（关联）公司
			list = OwnerHelper.getOwners(orgId);
			// 默认所有者
			long defaultOwner = OwnerHelper.getDefaultOwner(orgId);
			if (defaultOwner != 0) {
				list.add(defaultOwner);
			}
			// 公司也是被查询出来的所有者
			list.add(OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE).get("id"));
			if (list.size() == 0) {
				throw new KDBizException(
						ResManager.loadKDString("该库存组织没有相关联的核算组织，请联系管理员处理",
								"ReportCommonFilterOrChangeOp_1", "scmc-im-report", new Object[0]));
			}
		} else if (orgLogObject instanceof DynamicObjectCollection) {
			// 表格信息
			DynamicObjectCollection orgList = (DynamicObjectCollection) orgLogObject;
			// 如果表格有且只有一个组织信息，则根据其对应组织查找所有者
			if (orgList.size() == 1) {
				long orgId = ((DynamicObject) orgList.get(0)).getLong("fbasedataid_id");
				list.addAll(OwnerHelper.getOwners(orgId));
				long defaultOwner = OwnerHelper.getDefaultOwner(orgId);
				if (defaultOwner != 0) {
					list.add(defaultOwner);
				}
				list.add(OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE).get("id"));
			}
			// 如果表格有两个或两个以上的组织信息，则不增加过滤项
		}
		// 将所有者添加到过滤条件
		if (!list.isEmpty()) {
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", list));
		}
		showParameter.setCustomParam("orgFuncId", "10");
	}

	/**
	 * 描述：【仓库自】beforeF7Select 事件
	 * 
	 * @param showParameter 列表框
	 * @param orgLogo       组织字段key；key:value==》字段id:字段名称，如：org:库存组织
	 * @param orgIsMust     组织字段是否必录；true：必录；false：非必录
	 * @param view          表单视图
	 */
	public static void beforeF7WarehouseFrom(ListShowParameter showParameter, String orgLogo, boolean orgIsMust,
			IFormView view) {
		// An optional, empty org leaves the warehouse list unfiltered. A required org that is null
		// matches neither branch and also adds nothing.
		Object org = view.getModel().getValue(orgLogo);
		if (!orgIsMust && (org == null
				|| (org instanceof DynamicObjectCollection && ((DynamicObjectCollection) org).size() == 0))) {
			return;
		}
		if (org instanceof DynamicObject) {
			// The pk goes through toString so that any numeric pk type converts to Long.
			Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(((DynamicObject) org).getPkValue().toString()));
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", allWhs));
			return;
		} else if (org instanceof DynamicObjectCollection) {
			List<Object> listOrgId = new ArrayList<>();
			for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
				listOrgId.add(dynamicObject.get("fbasedataid_id"));
			}
			List<Long> allWhs = WarehouseHelper.getAllWarehouse(listOrgId);
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", allWhs));
			return;
		}
	}

	/**
	 * 描述：字段修改值发生变化后，将相关联的字段进行重置
	 * 
	 * @param key  字段id
	 * @param view 视图
	 */
	public static void handleValueToNull(String key, IFormView view) {
		// Clears the fields that depend on the one just changed, so no stale "to" value or range
		// outlives its "from" value. For example, changing the standard clears both the group
		// range and the material range.
		IDataModel model = view.getModel();
		switch (key) {
		// 账户所有者字段变化，则需要重置所有者至字段
		case "accountownerfrom":
		case "supplierownerfrom":
		case "customerownerfrom":
			model.setValue("ownerto", null);
			break;
		// 账户管理者字段变化，则需要重置管理者至字段
		case "accountkeeperfrom":
		case "supplierkeeperfrom":
		case "customerkeeperfrom":
			model.setValue("keeperto", null);
			break;
		// 物料分类字段变化，则需要重置相关联的字段
		case "materialgroupstandard":
			model.setValue("materialgroupfrom", null);
			model.setValue("materialgroupto", null);
			model.setValue("materialnumberfrom", null);
			model.setValue("materialnumberto", null);
			break;
		case "materialgroupfrom":
			model.setValue("materialgroupto", null);
			model.setValue("materialnumberfrom", null);
			model.setValue("materialnumberto", null);
			break;
		case "materialgroupto":
			model.setValue("materialnumberfrom", null);
			model.setValue("materialnumberto", null);
			break;
		// 物料编码自字段变化，则需要重置【物料编码至字段】
		case "materialnumberfrom":
			// With exactly one "material from" row, that material is copied into "material to", so
			// a single pick becomes a one-item range. Otherwise "to" is cleared.
			DynamicObjectCollection materialNumberFrom = (DynamicObjectCollection) model
					.getValue("materialnumberfrom");
			model.setValue("materialnumberto",
					materialNumberFrom.size() == 1 ? materialNumberFrom.get(0).get("fbasedataid") : null);
			break;
		// 仓库自字段变化，则需要重置相关联的字段
		case "warehousefrom":
			model.setValue("warehouseto", null);
			model.setValue("locationfrom", null);
			model.setValue("locationto", null);
			break;
		// 仓库至字段变化，则需要重置相关联的字段
		case "warehouseto":
			model.setValue("locationfrom", null);
			model.setValue("locationto", null);
			break;
		// 仓位自字段变化，则需要重置【仓位至】字段
		case "locationfrom":
			model.setValue("locationto", null);
			break;
		// 项目自字段变化，则需要重置【项目至】字段
		case "projectfrom":
			model.setValue("projectto", null);
			break;
		// 配置编码自字段变化，则需要重置【配置编码至】字段
		case "configuredcodefrom":
			model.setValue("configuredcodeto", null);
			break;
		// 跟踪号自字段变化，则需要重置【跟踪号至】字段
		case "tracknumberfrom":
			model.setValue("tracknumberto", null);
			break;
		default:
			break;
		}
	}

	/**
	 * 描述：【所有者】类型字段变化
	 * 
	 * @param view 视图
	 */
	public static void handleOwnerTypeHeadChangeEvent(String key, IFormView view) {
		// The owner type decides which "owner from" field is visible and enabled. Each branch
		// clears all three "from" fields and "ownerto" through DataChangeHelper.setValue with
		// false as its last argument.
		String value = (String) view.getModel().getValue(key);
		// 如果【所有者类型】为空
		if (StringUtils.isEmpty(value)) {
			// With no type chosen, every owner field is disabled. The supplier "from" field and
			// "ownerto" stay visible as placeholders.
			view.setEnable(false, "ownerto");
			view.setEnable(false, "supplierownerfrom");
			view.setEnable(false, "customerownerfrom");
			view.setEnable(false, "accountownerfrom");
			view.setEnable(false, "accountownerfrom");
			view.setVisible(true, "supplierownerfrom");
			view.setVisible(false, "accountownerfrom");
			view.setVisible(false, "customerownerfrom");
			view.setVisible(true, "ownerto");
			DataChangeHelper.setValue(view.getModel(), "accountownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "supplierownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "customerownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "ownerto", null, false);
			return;
		}
		// 如果【所有者类型】不为空

		view.setEnable(true, "ownerto");
		view.setVisible(true, "ownerto");
		// 财务组织
		if ("bos_org".equals(value)) {
			view.setEnable(true, "accountownerfrom");
			view.setVisible(true, "accountownerfrom");
			view.setVisible(false, "supplierownerfrom");
			view.setVisible(false, "customerownerfrom");
			DataChangeHelper.setValue(view.getModel(), "accountownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "supplierownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "customerownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "ownerto", null, false);
		}
		// 供应商
		else if ("bd_supplier".equals(value)) {
			view.setEnable(true, "supplierownerfrom");
			view.setVisible(true, "supplierownerfrom");
			view.setVisible(false, "accountownerfrom");
			view.setVisible(false, "customerownerfrom");
			DataChangeHelper.setValue(view.getModel(), "accountownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "supplierownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "customerownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "ownerto", null, false);
		}
		// 客户
		else if ("bd_customer".equals(value)) {
			view.setEnable(true, "customerownerfrom");
			view.setVisible(true, "customerownerfrom");
			view.setVisible(false, "accountownerfrom");
			view.setVisible(false, "supplierownerfrom");
			DataChangeHelper.setValue(view.getModel(), "accountownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "supplierownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "customerownerfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "ownerto", null, false);
		}
	}

	/**
	 * 描述：【管理者】类型字段变化
	 * 
	 * @param view 视图
	 */
	public static void handleKeeperTypeHeadChangeEvent(String key, IFormView view) {
		// Same layout logic as the owner type, applied to the keeper fields.
		String value = (String) view.getModel().getValue(key);
		// 如果【保管者】为空
		if (StringUtils.isEmpty(value)) {
			view.setEnable(false, "keeperto");
			view.setEnable(false, "supplierkeeperfrom");
			view.setEnable(false, "customerkeeperfrom");
			view.setEnable(false, "accountkeeperfrom");
			view.setEnable(false, "accountkeeperfrom");
			view.setVisible(true, "supplierkeeperfrom");
			view.setVisible(false, "accountkeeperfrom");
			view.setVisible(false, "customerkeeperfrom");
			view.setVisible(true, "keeperto");
			DataChangeHelper.setValue(view.getModel(), "accountkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "supplierkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "customerkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "keeperto", null, false);

			return;
		}
		// 如果【保管者】不为空

		view.setEnable(true, "keeperto");
		view.setVisible(true, "keeperto");
		// 库存组织
		if ("bos_org".equals(value)) {
			view.setEnable(true, "accountkeeperfrom");
			view.setVisible(true, "accountkeeperfrom");
			view.setVisible(false, "supplierkeeperfrom");
			view.setVisible(false, "customerkeeperfrom");
			DataChangeHelper.setValue(view.getModel(), "accountkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "supplierkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "customerkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "keeperto", null, false);
		}
		// 供应商
		else if ("bd_supplier".equals(value)) {
			view.setEnable(true, "supplierkeeperfrom");
			view.setVisible(true, "supplierkeeperfrom");
			view.setVisible(false, "accountkeeperfrom");
			view.setVisible(false, "customerkeeperfrom");
			DataChangeHelper.setValue(view.getModel(), "accountkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "supplierkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "customerkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "keeperto", null, false);
		}
		// 客户
		else if ("bd_customer".equals(value)) {
			view.setEnable(true, "customerkeeperfrom");
			view.setVisible(true, "customerkeeperfrom");
			view.setVisible(false, "accountkeeperfrom");
			view.setVisible(false, "supplierkeeperfrom");
			DataChangeHelper.setValue(view.getModel(), "accountkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "supplierkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "customerkeeperfrom", null, false);
			DataChangeHelper.setValue(view.getModel(), "keeperto", null, false);
		}
	}

	/**
	 * 描述：多条件基础资料控制相关控制字段
	 * 
	 * @param key  字段id
	 * @param view 视图
	 */
	public static void handleMulBasedataChangeEvent(String key, IFormView view) {
		// Maps each multi-select "from" field to its "to" field, then disables "to" when more than
		// one value is picked. A "to" bound is not applied when "from" has several values, since
		// the filter builders switch to IN.
		String controlledControl = null;

		switch (key) {
		// 所有者自字段变化，则影响所有者至字段
		case "accountownerfrom":
		case "supplierownerfrom":
		case "customerownerfrom":
			controlledControl = "ownerto";
			break;
		case "accountkeeperfrom":
		case "supplierkeeperfrom":
		case "customerkeeperfrom":
			controlledControl = "keeperto";
			break;
		// 物料分类自字段变化，则影响【物料分类至】字段
		case "materialgroupfrom":
			controlledControl = "materialgroupto";
			break;
		// 仓库自字段变化，则影响【仓库至】字段
		case "warehousefrom":
			controlledControl = "warehouseto";
			break;
		// 仓位自字段变化，则影响【仓位至】字段
		case "locationfrom":
			controlledControl = "locationto";
			break;
		// 项目自字段变化，则影响【项目至】字段
		case "projectfrom":
			controlledControl = "projectto";
			break;
		// 物料编码自字段变化，则影响【物料编码至】字段
		case "materialnumberfrom":
			controlledControl = "materialnumberto";
			break;
		// 配置编码自字段变化，则影响【配置编码至】字段
		case "configuredcodefrom":
			controlledControl = "configuredcodeto";
			break;
		// 跟踪号自字段变化，则影响【跟踪号至】字段
		case "tracknumberfrom":
			controlledControl = "tracknumberto";
			break;
		default:
			break;
		}

		// 如果单据分录中多条基础资料数据：则字段置灰，并将值设置为空；
		if (((DynamicObjectCollection) view.getModel().getValue(key)).size() > 1) {
			view.setEnable(false, controlledControl);

		}
		// 如果单据分录只有一条基础资料数据：则字段取消置灰；
		else {
			view.setEnable(true, controlledControl);
		}
		// Resets the dependent fields after the enable state is set, whatever the number of rows.
		handleValueToNull(key, view);
	}

	/**
	 * 描述：报表高级查询公共主要处理了组织有权限问题
	 *
	 */
	public static void beforeF7SelectOrg(ListShowParameter showParameter, IFormView view) {
		// Reads the JSON id list that checkBillPermission or doBillPermission stored. Those must
		// have run before this F7 opens.
		String pkSet = (String) view.getFormShowParameter().getCustomParams().get("HasPermissionAndStartedInvOrg");
		// Replaces the org list's main filter with the permitted, started org ids. orgFuncId is
		// "05" here, unlike "10" in the owner lookups.
		showParameter.getListFilterParameter()
				.setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(pkSet, List.class)));
		showParameter.setCustomParam("orgFuncId", "05");
	}

	/**
	 * 描述：按组织字段设置列表的使用组织参数
	 * 
	 * @param showParameter
	 */
	public static void beforeF7ShowParameterByOrg(ListShowParameter showParameter, String orgLogo, boolean orgIsMust,
			IFormView view) {

		setShowParameterByOry(showParameter, orgLogo, orgIsMust, view);

	}

	/**
	 * Passes a fresh two-entry map to setCustomParams. It holds useOrgs when orgs are selected,
	 * and otherwise isShowAllNoOrg "true" so records not tied to an org stay visible.
	 */
	private static void setShowParameterByOry(ListShowParameter showParameter, String orgLogo, boolean orgIsMust,
			IFormView view) {
		List<Long> orgIds = getOrgIds(orgLogo, view);
		Map<String, Object> params = new HashMap<String, Object>(2);
		if (orgIds.size() > 0) {
			params.put("useOrgs", orgIds);
			showParameter.setCustomParams(params);
		} else {
			params.put("isShowAllNoOrg", "true");
			showParameter.setCustomParams(params);
		}
	}

	/**
	 * 描述：过滤出启用状态的单据
	 * 
	 */
	public static void beforeF7SelectByEnable(ListShowParameter showParameter) {
		// Uses setFilter, so it replaces the list's main filter rather than adding to the QFilters
		// list.
		QFilter filter = new QFilter("enable", "=", "1");
		showParameter.getListFilterParameter().setFilter(filter);
	}

	/**
	 * 所有者的过滤
	 * 
	 * @param filterInfo
	 * @return
	 */
	public static QFilter getOnwerQfilter(FilterInfo filterInfo) {
		// Starts from the always-true 1=1 filter so that conditions can be chained with and(). The
		// orgnumber, suppliernumber and customernumber columns are the ones filterOwner adds
		// through its joins.
		QFilter baseQfilter = new QFilter("1", "=", 1);
		//账户所有者自
		DynamicObjectCollection accountOrgs = filterInfo.getDynamicObjectCollection("accountownerfrom");
		//供应商所有者自
		DynamicObjectCollection supplierorgs = filterInfo.getDynamicObjectCollection("supplierownerfrom");
		//客户所有者自
		DynamicObjectCollection customerorgs = filterInfo.getDynamicObjectCollection("customerownerfrom");
		//所有者至
		DynamicObject to = filterInfo.getDynamicObject("ownerto");
		// The account "from" field wins over the supplier field, and the supplier field over the
		// customer field. Only the first non-empty one is used.
		if (accountOrgs != null && accountOrgs.size() > 0) {
			// Several "from" values give an IN on their numbers, and "ownerto" is ignored. One
			// value gives >= that number, plus <= the "ownerto" number if set.
			if (accountOrgs.size() > 1) {
				Set<String> numbers = new HashSet<>();
				for (DynamicObject accountOrg : accountOrgs) {
					numbers.add(accountOrg.getString("number"));
				}
				baseQfilter.and("orgnumber", "in", numbers);
			} else {
				// For example, account owner from O100 and ownerto O300 give 1=1 and orgnumber >=
				// O100 and orgnumber <= O300.
				baseQfilter.and("orgnumber", ">=", accountOrgs.get(0).get("number"));
				if (to != null)
					baseQfilter.and("orgnumber", "<=", to.get("number"));
			}
		} else if (supplierorgs != null && supplierorgs.size() > 0) {
			if (supplierorgs.size() > 1) {
				Set<String> numbers = new HashSet<>();
				for (DynamicObject supplierOrg : supplierorgs) {
					numbers.add(supplierOrg.getString("number"));
				}
				baseQfilter.and("suppliernumber", "in", numbers);
			} else {
				baseQfilter.and("suppliernumber", ">=", supplierorgs.get(0).get("number"));
				if (to != null)
					baseQfilter.and("suppliernumber", "<=", to.get("number"));
			}
		} else if (customerorgs != null && customerorgs.size() > 0) {
			if (customerorgs.size() > 1) {
				Set<String> numbers = new HashSet<>();
				for (DynamicObject customerOrg : customerorgs) {
					numbers.add(customerOrg.getString("number"));
				}
				baseQfilter.and("customernumber", "in", numbers);
			} else {
				baseQfilter.and("customernumber", ">=", customerorgs.get(0).get("number"));
				if (to != null)
					baseQfilter.and("customernumber", "<=", to.get("number"));
			}
		} else if (to != null) {
			// With only "ownerto" set, its entity name picks the number column. Any other entity
			// type leaves just 1=1.
			switch (to.getDataEntityType().getName()) {
			case "bos_org":
				baseQfilter.and("orgnumber", "<=", to.get("number"));
				break;
			case "bd_supplier":
				baseQfilter.and("suppliernumber", "<=", to.get("number"));
				break;
			case "bd_customer":
				baseQfilter.and("customernumber", "<=", to.get("number"));
				break;
			}
		} else {
			// Returns null when no owner field is filled, which filterOwner takes as "skip the
			// number join".
			return null;
		}
		return baseQfilter;
	}

	/**
	 * 管理者的过滤
	 * 
	 * @param filterInfo
	 * @return
	 */
	public static QFilter getKeeperQfilter(FilterInfo filterInfo) {
		// Same construction as getOnwerQfilter, but reading the keeper fields. The column names
		// match those filterKeeper adds.
		QFilter baseQfilter = new QFilter("1", "=", 1);
		//账户管理者自
		DynamicObjectCollection accountOrgs = filterInfo.getDynamicObjectCollection("accountkeeperfrom");
		//供应商管理者自
		DynamicObjectCollection supplierorgs = filterInfo.getDynamicObjectCollection("supplierkeeperfrom");
		//客户管理者自
		DynamicObjectCollection customerorgs = filterInfo.getDynamicObjectCollection("customerkeeperfrom");
		//管理者至
		DynamicObject to = filterInfo.getDynamicObject("keeperto");
		// Precedence is account, then supplier, then customer keeper. Several values give IN with
		// "keeperto" ignored. A single value gives a >= bound with an optional <= bound.
		if (accountOrgs != null && accountOrgs.size() > 0) {
			if (accountOrgs.size() > 1) {
				Set<String> numbers = new HashSet<>();
				for (DynamicObject accountOrg : accountOrgs) {
					numbers.add(accountOrg.getString("number"));
				}
				baseQfilter.and("orgnumber", "in", numbers);
			} else {
				baseQfilter.and("orgnumber", ">=", accountOrgs.get(0).get("number"));
				if (to != null)
					baseQfilter.and("orgnumber", "<=", to.get("number"));
			}
		} else if (supplierorgs != null && supplierorgs.size() > 0) {
			if (supplierorgs.size() > 1) {
				Set<String> numbers = new HashSet<>();
				for (DynamicObject supplierOrg : supplierorgs) {
					numbers.add(supplierOrg.getString("number"));
				}
				baseQfilter.and("suppliernumber", "in", numbers);
			} else {
				baseQfilter.and("suppliernumber", ">=", supplierorgs.get(0).get("number"));
				if (to != null)
					baseQfilter.and("suppliernumber", "<=", to.get("number"));
			}
		} else if (customerorgs != null && customerorgs.size() > 0) {
			if (customerorgs.size() > 1) {
				Set<String> numbers = new HashSet<>();
				for (DynamicObject customerOrg : customerorgs) {
					numbers.add(customerOrg.getString("number"));
				}
				baseQfilter.and("customernumber", "in", numbers);
			} else {
				baseQfilter.and("customernumber", ">=", customerorgs.get(0).get("number"));
				if (to != null)
					baseQfilter.and("customernumber", "<=", to.get("number"));
			}
		} else if (to != null) {
			// Only "keeperto" set: its entity name decides which number column gets the upper
			// bound.
			switch (to.getDataEntityType().getName()) {
			case "bos_org":
				baseQfilter.and("orgnumber", "<=", to.get("number"));
				break;
			case "bd_supplier":
				baseQfilter.and("suppliernumber", "<=", to.get("number"));
				break;
			case "bd_customer":
				baseQfilter.and("customernumber", "<=", to.get("number"));
				break;
			}
		} else {
			return null;
		}
		return baseQfilter;
	}

	/**
	 * 描述：库存组织字段变化事件，重置其它字段
	 * 
	 */
	public static void handleOrgChangeEvent(DynamicObject newValue, Object oldValue, IFormView view) {
		// The org head cannot be emptied. The old value is written back and an error is shown, and
		// nothing else is reset.
		if (newValue == null) {
			view.getModel().setValue("orghead", oldValue);
			// 库存组织不能为空
			view.showErrorNotification(ResManager.loadKDString("库存组织必须要有值",
					"ReportCommonFilterOrChangeOp_2", "scmc-im-report", new Object[0]));

			return;
		}
		// Recreates the model data with defaults and sets the new org inside beginInit/endInit, so
		// every other filter field is reset. updateView then redraws the form from the fresh
		// model.
		view.getModel().beginInit();
		view.getModel().createNewData();
		view.getModel().setValue("orghead", newValue.getPkValue());
		view.getModel().endInit();
		view.updateView();
	}

	/**
	 * 描述：动态对象的自->至的过滤条件(若用动态对象的过滤要用上动态对象的value属性)
	 * 
	 * @param filterInfo  过滤信息
	 * @param queryFiled  查询字段
	 * @param fromKey     自的key
	 * @param toKey       至的key
	 */
	public static QFilter getDynamicObjectFromToFilter(FilterInfo filterInfo, String queryFiled, String fromKey,
			String toKey) {
		// Builds a from/to condition on queryFiled from the "number" of the selected objects.
		// Several "from" values give IN and ignore "to". One "from" gives >=. "to" adds <=.
		// Neither gives null.
		QFilter bfilter = null;
		DynamicObjectCollection froms = filterInfo.getDynamicObjectCollection(fromKey);
		// 自有值则取自条件
		if (froms != null && froms.size() != 0) {

			// 多选时用in
			if (froms.size() > 1) {
				Set<Object> idSet = new HashSet<>();
				for (DynamicObject from : froms) {
					idSet.add(from.get("number"));
				}

				return new QFilter(queryFiled, "in", idSet);
			}
			DynamicObject from = froms.get(0);
			// 自有值
			bfilter = new QFilter(queryFiled, ">=", from.get("number"));
		}
		DynamicObject to = filterInfo.getDynamicObject(toKey);
		// 如果有值则加被限制值
		if (to != null) {
			// 至
			QFilter toFilter = new QFilter(queryFiled, "<=", to.get("number"));
			// For example, from G01 and to G05 give queryFiled >= G01 and queryFiled <= G05. "to"
			// alone gives just <= G05.
			bfilter = bfilter != null ? bfilter.and(toFilter) : toFilter;
		}
		return bfilter;
	}

	public static QFilter getMaterialFromToFilter(FilterInfo filterInfo, String materialKey,
			boolean isMaterialNumber) {
		// "Material from" can be a single object or a multi-select collection, so both shapes are
		// handled below.
		Object materialfrom = filterInfo.getValue("materialnumberfrom");
		// 默认查物料的number
		String materialNumber = "masterid.number";
		// 默认物料的number字段
		String numField = "number";
		// 过滤物料方案
		QFilter materialFilter = null;
		// 如果传进来是物料者条件取物料的number
		if (isMaterialNumber) {
			// Selects which property is read from the chosen objects: masterid.number by default,
			// or number when the caller passes isMaterialNumber. The condition itself is always on
			// bd_material's number.
			materialNumber = "number";
		}
		if (materialfrom instanceof DynamicObject) {

			DynamicObject from = (DynamicObject) materialfrom;
			DynamicObject to = filterInfo.getDynamicObject("materialnumberto");
			// 物料编码自有值
			materialFilter = new QFilter(numField, ">=", from.get(materialNumber));
			if (to != null) {
				// 物料编码至
				QFilter tofilter = new QFilter(numField, "<=", to.get(materialNumber));

				materialFilter = materialFilter.and(tofilter);
			}
		} else if (materialfrom instanceof DynamicObjectCollection) {
			DynamicObjectCollection froms = (DynamicObjectCollection) materialfrom;
			// 物料编码自有值则取自条件
			if (froms == null || froms.size() == 0) {
				return null;
			} else if (froms.size() > 1) { // 多选时
				Set<Object> idSet = new HashSet<>();
				for (DynamicObject from : froms) {
					idSet.add(from.get(materialNumber));
				}
				materialFilter = new QFilter(numField, "in", idSet);
			} else {
				DynamicObject from = froms.get(0);
				DynamicObject to = filterInfo.getDynamicObject("materialnumberto");
				// 物料编码自
				materialFilter = new QFilter(numField, ">=", from.get(materialNumber));
				// 如果有值则加被限制值
				if (to != null) {
					materialFilter = materialFilter.and(numField, "<=", to.get(materialNumber));
				}
			}
		} else {
			// With no "from" value, only "material to" can give a bound (<=). With neither set,
			// the method returns null.
			DynamicObject to = filterInfo.getDynamicObject("materialnumberto");
			// 如果有值则加被限制值
			if (to != null) {
				materialFilter = new QFilter(numField, "<=", to.get(materialNumber));
			}
		}
		if (materialFilter == null) {
			return null;
		}
		// Resolves the number range to bd_material ids through the cache. The result is
		// materialKey IN those ids, which is empty when no material matched.
		Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id",
				materialFilter.toArray());
		return new QFilter(materialKey, "in", materials.keySet());
	}

	/**
	 * 描述：文本类型的自->至的过滤条件(文本类型不要用上动态对象的value属性因为拿到的都是显示值，如果拿时加上value值就置空)
	 * 
	 * @param filterInfo 过滤信息
	 * @param queryFiled 查询字段
	 * @param fromKey    自的key
	 * @param toKey      至的key
	 */
	public static QFilter getTextFromToFilter(FilterInfo filterInfo, String queryFiled, String fromKey, String toKey) {
		// Text fields hold display strings, so the raw strings are compared here rather than
		// object numbers.
		String from = filterInfo.getString(fromKey);
		String to = filterInfo.getString(toKey);
		// 自的值含空格或逗号时按多值过滤
		if (from != null && from.replaceAll(" ", "").length() != from.length()) {
			String[] froms = from.split("\\s+");
			return new QFilter(queryFiled, "in", froms);
		} else if (from != null && from.replaceAll(",", "").length() != from.length()) {
			String[] froms = from.split(",");
			return new QFilter(queryFiled, "in", froms);
		}
		QFilter filter = null;
		// 自有值
		if (from != null && !from.trim().equals("")) {
			filter = new QFilter(queryFiled, ">=", from.trim());
		}
		// 如果有值则加被限制值
		if (to != null && !to.trim().equals("")) {
			// 至
			QFilter toFilter = new QFilter(queryFiled, "<=", to.trim());
			if (filter == null) {
				filter = toFilter;
			} else
				filter.and(toFilter);
		}
		return filter;
	}

	/**
	 * 描述：初始化组织
	 * 
	 * @param view
	 */

	public static void initOrg(IReportView view, String orgLogo) {
		// Chooses the default org: the login org if it is among the permitted orgs, otherwise the
		// first permitted org. It falls back to the login org when the param is empty or absent.
		long orgId = RequestContext.get().getOrgId();// 获取当前登录组织
		String pkSet = (String) view.getFormShowParameter().getCustomParams().get("HasPermissionAndStartedInvOrg");// 有权限并启用库存的组织
		if (StringUtils.isNotEmpty(pkSet)) {
			List<Object> orgList = SerializationUtils.fromJsonString(pkSet, ArrayList.class);
			if (!CommonUtils.isNull(orgList)) {
				// 判断是否在权限内的组织
				boolean isExist = false;
				for (int i = 0; i < orgList.size(); i++) {
					// Compares through each element's string form, so any numeric type parsed from
					// JSON matches the long login org id.
					if (orgId == Long.parseLong(orgList.get(i).toString()))// 找到当前登录组织相同的组织，进行退出
					{
						isExist = true;
						break;
					}
				}
				if (!isExist)// 当前登录组织不在权限内，默认赋值为第一个组织
				{
					view.getModel().setValue(orgLogo, orgList.get(0));
					return;
				}
			}
		}
		view.getModel().setValue(orgLogo, orgId);// 默认赋值为当前登录组织

	}

	/**
	 * 描述：所有者过滤参数,过滤所有者的过滤，单据数据关联上供应商（供应商、供应商扩展）需要先做第一步再调用此方法(若dataSet没有owner,ownertype也不需要调用此方法)
	 * 
	 * @param filterInfo 查询过滤条面
	 * @param dataSet    对象
	 */
	public static DataSet filterOwner(FilterInfo filterInfo, DataSet dataSet) {
		// Filters report rows by owner. It keeps rows of the chosen owner type, then applies the
		// owner number range built by getOnwerQfilter.
		String ownerType = filterInfo.getString("ownertypehead");
		// 如果所有者类型选择了值才进行过滤
		if (ownerType != null && !ownerType.isEmpty()) {
			dataSet = dataSet.filter("ownertype = '" + ownerType + "'");
			// 获取组装过滤条件所有者的过滤
			QFilter filter = getOnwerQfilter(filterInfo);
			// No owner field filled means only the type restriction applies.
			if (filter == null) {
				return dataSet;
			}
			Set<String> fs = ReportGeneralOpHelper.getDataSetField(dataSet);
			// Without the owner and ownertype columns the number join cannot be made, so only the
			// type filter is applied.
			if (!fs.contains("owner") || !fs.contains("ownertype"))
				return dataSet;
			String[] sfields = fs.toArray(new String[fs.size()]);
			// 无条件查询全部数据
			QFilter[] ownerCommonQfilter = new QFilter("1", "=", 1).toArray();
			// Loads the whole org, supplier and customer tables with a constant ownertype column.
			// Joining on both ownertype and owner=id attaches a number only from the table that
			// matches the row's type, even if ids overlap across tables.
			DataSet bosorg = QueryServiceHelper.queryDataSet(algoKey, "bos_org",
					"id" + ", number as orgnumber, 'bos_org' as ownertype", ownerCommonQfilter, "");
			// 供应商
			DataSet supplier = QueryServiceHelper.queryDataSet(algoKey, "bd_supplier",
					"id" + ", number as suppliernumber, 'bd_supplier' as ownertype", ownerCommonQfilter, "");
			// 客户
			DataSet customer = QueryServiceHelper.queryDataSet(algoKey, "bd_customer",
					"id" + ", number as customernumber, 'bd_customer' as ownertype", ownerCommonQfilter, "");
			// 将 number 名称与原名称进行匹配
			dataSet = dataSet.leftJoin(bosorg).on("ownertype", "ownertype").on("owner", "id")
					.select(sfields, new String[] { "orgnumber" }).finish().leftJoin(supplier)
					.on("ownertype", "ownertype").on("owner", "id")
					.select(ReportGeneralOpHelper.addFileds(sfields, "orgnumber"), new String[] { "suppliernumber" }).finish()
					.leftJoin(customer).on("ownertype", "ownertype").on("owner", "id")
					.select(ReportGeneralOpHelper.addFileds(sfields, "orgnumber", "suppliernumber"), new String[] { "customernumber" })
					.finish();
			// Applies the QFilter in its string form to the joined rows, then drops the three
			// helper columns so the caller gets back its original column set.
			dataSet = dataSet.filter(filter.toString());
			dataSet = dataSet.removeFields(new String[] { "orgnumber", "suppliernumber", "customernumber" });

			return dataSet;
		} else {
			return dataSet;
		}
	}

	/**
	 * 描述：管理者过滤参数,过滤管理者的过滤，单据数据关联上供应商（供应商、供应商扩展）需要先做第一步再调用此方法(若dataSet没有keeper,keepertype也不需要调用此方法)
	 * 
	 * @param filterInfo 过滤信息
	 * @param dataSet    对象
	 */
	public static DataSet filterKeeper(FilterInfo filterInfo, DataSet dataSet) {
		// Same pipeline as filterOwner, but on the keeper and keepertype columns with the keeper
		// range from getKeeperQfilter.
		String keeperType = filterInfo.getString("keepertypehead");
		// 如果管理者类型选择了值才进行过滤
		if (keeperType != null && !keeperType.isEmpty()) {
			dataSet = dataSet.filter("keepertype = '" + keeperType + "'");
			// 要进行关系的封装查询
			QFilter filter = getKeeperQfilter(filterInfo);
			if (filter == null) {
				return dataSet;
			}

			Set<String> fs = ReportGeneralOpHelper.getDataSetField(dataSet);
			// 没有keeper和keepertype字段则不做关联
			if (!fs.contains("keeper") || !fs.contains("keepertype"))
				return dataSet;
			String[] sfields = fs.toArray(new String[fs.size()]);
			// 无条件查询全部数据
			QFilter[] ownerCommonQfilter = new QFilter("1", "=", 1).toArray();
			DataSet bosorg = QueryServiceHelper.queryDataSet(algoKey, "bos_org",
					"id" + ", number as orgnumber, 'bos_org' as keepertype", ownerCommonQfilter, "");
			// 供应商
			DataSet supplier = QueryServiceHelper.queryDataSet(algoKey, "bd_supplier",
					"id" + ", number as suppliernumber, 'bd_supplier' as keepertype", ownerCommonQfilter, "");
			// 客户
			DataSet customer = QueryServiceHelper.queryDataSet(algoKey, "bd_customer",
					"id" + ", number as customernumber, 'bd_customer' as keepertype", ownerCommonQfilter, "");
			// 将 number 名称与原名称进行匹配
			dataSet = dataSet.leftJoin(bosorg).on("keepertype", "keepertype").on("keeper", "id")
					.select(sfields, new String[] { "orgnumber" }).finish().leftJoin(supplier)
					.on("keepertype", "keepertype").on("keeper", "id")
					.select(ReportGeneralOpHelper.addFileds(sfields, "orgnumber"), new String[] { "suppliernumber" }).finish()
					.leftJoin(customer).on("keepertype", "keepertype").on("keeper", "id")
					.select(ReportGeneralOpHelper.addFileds(sfields, "orgnumber", "suppliernumber"), new String[] { "customernumber" })
					.finish();
			dataSet = dataSet.filter(filter.toString());
			dataSet = dataSet.removeFields(new String[] { "orgnumber", "suppliernumber", "customernumber" });

			return dataSet;
		} else {
			return dataSet;
		}
	}

	/**
	 * 描述：单据权限判断（此方法便于调用方未提前优选库存权限，便于生成新的权限项，让调用端重新执行查询）
	 * 
	 * @param showParameter 报表查询参数
	 * @param formid        单据标识
	 *
	 */
	@Deprecated
	public static void doBillPermission(ReportShowParameter showParameter, String formid) {
		// Throws when the user has no permitted inventory org for the form and app, or none of
		// them is started. Otherwise it stores the permitted, started org ids as JSON under
		// "HasPermissionAndStartedInvOrg".
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formid,
				showParameter.getAppId());
		if (permissionOrgs == null || permissionOrgs.isEmpty()) {
			throw new KDBizException(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
		} else {
			Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid,
					showParameter.getAppId());
			if (orgIdList == null || orgIdList.length == 0) {
				throw new KDBizException(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
			} else {
				showParameter.getCustomParams().put("HasPermissionAndStartedInvOrg",
						SerializationUtils.toJsonString(orgIdList));
			}
		}
	}

	/**
	 * 描述：单据权限判断,不直接抛出错误，让调用方自己处理（此方法便于调用方未提前优选库存权限，便于生成新的权限项，让调用端重新执行查询）
	 * 
	 * @param showParameter 报表查询参数
	 * @param formid        单据标识
	 *
	 */
	public static Map<Boolean, String> checkBillPermission(ReportShowParameter showParameter, String formid) {
		// The true key is always present with "". A failure adds a false key holding the message,
		// so callers test for the false key instead of catching an exception.
		Map<Boolean, String> result = new HashMap<>(8);
		result.put(true, "");
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formid,
				showParameter.getAppId());
		if (permissionOrgs == null || permissionOrgs.isEmpty()) {
			result.put(false, CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
			return result;
		} else {
			Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid,
					showParameter.getAppId());
			if (orgIdList == null || orgIdList.length == 0) {
				result.put(false, CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
				return result;
			} else {
				// On success, writes the same JSON id list as doBillPermission, which the org and
				// owner lookups read later.
				showParameter.getCustomParams().put("HasPermissionAndStartedInvOrg",
						SerializationUtils.toJsonString(orgIdList));
			}
		}
		return result;
	}

	/**
	 * 描述：初始化组织
	 * 
	 * @param view
	 */
	public static void initMultiOrg(IReportView view, String orgLogo) {
		// Same default-org choice as initOrg, but for a multi-select org field, so the value is
		// wrapped in a one-element array.
		long orgId = RequestContext.get().getOrgId();// 获取当前登录组织
		String pkSet = (String) view.getFormShowParameter().getCustomParams().get("HasPermissionAndStartedInvOrg");// 表单参数
		if (!CommonUtils.isNull(pkSet)) {
			List<Object> orgList = SerializationUtils.fromJsonString(pkSet, ArrayList.class);
			if (!CommonUtils.isNull(orgList)) {
				// 判断是否在权限内的组织
				boolean isExist = false;
				for (int i = 0; i < orgList.size(); i++) {
					if (orgId == Long.parseLong(orgList.get(i).toString()))// 找到当前登录组织相同的组织，进行退出
					{
						isExist = true;
						break;
					}
				}
				if (!isExist)// 当前登录组织不在权限内，默认赋值为第一个组织
				{
					view.getModel().setValue(orgLogo, new Object[] { orgList.get(0) });
					return;
				}
			}
		}
		view.getModel().setValue(orgLogo, new Object[] { orgId });// 默认赋值为当前登录组织
	}

	public static void handleBillNoChangeEvent(Object newValue, String key, IFormView view) {
		// Writes the trimmed bill number back without firing another change event.
		DataChangeHelper.setValue(view.getModel(), key, ((String) newValue).trim(), false);
	}

	public static void handlelotnumbertoChangeEvent(Object newValue, Object oldValue, IFormView view) {
		if (ObjectUtils.isEmpty(newValue)) {
			DataChangeHelper.setValue(view.getModel(), "lotnumberto", null, false);
		} else {
			// Full-width commas are turned into ASCII commas before splitting. For example,
			// "L1，L2" gives two values and is rejected: "lot to" gets its old value back and a tip
			// is shown.
			String[] lotNumberToValueStrs = ((String) newValue).trim().replace("，", ",").split(",");
			if (lotNumberToValueStrs.length > 1) {
				DataChangeHelper.setValue(view.getModel(), "lotnumberto", oldValue, false);
				view.showTipNotification(ResManager.loadKDString(
						"批号至不能填入多个以逗号分开的值", "BaseInvBillRptPropChanged_0",
						"scmc-im-report", new Object[0]));
			} else {
				DataChangeHelper.setValue(view.getModel(), "lotnumberto",
						((String) newValue).trim(), false);
			}
		}
	}

	public static void handlelotnumberfromChangeEvent(Object newValue, IFormView view) {
		// A multi-value "lot from" makes "lot to" meaningless, so it is cleared and disabled. An
		// empty or single value enables it again.
		if (ObjectUtils.isEmpty(newValue)) {
			DataChangeHelper.setValue(view.getModel(), "lotnumberto", null, false);
			view.setEnable(true, "lotnumberto");
		} else {
			String updateNewValue = ((String) newValue).trim();
			updateNewValue = updateNewValue.replaceAll("，", ",");
			String[] froms =updateNewValue.split(",");
			if (froms.length > 1) {
				view.setEnable(false, "lotnumberto");
				DataChangeHelper.setValue(view.getModel(), "lotnumberto", null, false);
				StringBuilder result=new StringBuilder();
				// Rebuilds "lot from" from the trimmed pieces, each followed by a comma. For
				// example, " A ，B" becomes "A,B,".
				for(int i=0;i<=froms.length-1;i++) {
					result.append((froms[i].trim()));
					result.append(',');
				}
				DataChangeHelper.setValue(view.getModel(), "lotnumberfrom",
						result.toString(), false);
			}else {
				view.setEnable(true, "lotnumberto");
				DataChangeHelper.setValue(view.getModel(), "lotnumberfrom", updateNewValue, false);
			}

		}

	}

	/**
	 * Returns material rows with their group under one set of column aliases: group, groupnumber,
	 * groupname, material, materialnumber, materialtype, materialname1 and modelnum1. The source
	 * table depends on the standard and the group range.
	 */
	public static DataSet getClassifiedMaterialDataSet(FilterInfo filterInfo, boolean isMaterialNumber) {
		// 获取物料分类标准
		Object pkValue = null;
		DynamicObject materialgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
		if (materialgroupstandard == null) {
			// No chosen standard falls back to the preset standard id.
			pkValue = AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID;
		} else {
			pkValue = materialgroupstandard.getPkValue();
		}
		// 按自至查找物料分类
		QFilter materialAndGroupFilter = new QFilter("standard", "=", pkValue);
		QFilter materialGroupNumberFilter = getDynamicObjectFromToFilter(filterInfo, "group.number",
				"materialgroupfrom", "materialgroupto");
		if (materialGroupNumberFilter != null) {
			materialAndGroupFilter = materialAndGroupFilter.and(materialGroupNumberFilter);
		} else if (AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID.equals(pkValue)) {
			// 没有分类条件且为通用分类标准时，从物料的表查找
			materialAndGroupFilter = new QFilter("group.standard", "=", pkValue);
			QFilter materialNumberFilter = getMaterialFromToFilter(filterInfo, "id", isMaterialNumber);
			if (materialNumberFilter != null) {
				materialAndGroupFilter = materialAndGroupFilter.and(materialNumberFilter);

			}
			QFilter materialTypeFilter = handleMaterialTypeQfilter(filterInfo, "materialtype");
			if (materialTypeFilter != null) {
				materialAndGroupFilter = materialAndGroupFilter.and(materialTypeFilter);
			}
			DataSet classifiedMaterial = QueryServiceHelper.queryDataSet("bd_material", "bd_material",
					"group,group.number as groupnumber,group.name as groupname,id as material,number as materialnumber,materialtype as materialtype,name as materialname1,modelnum as modelnum1",
					materialAndGroupFilter.toArray(), null);
			return classifiedMaterial;
		}
		// Any other case reads bd_materialgroupdetail for the standard, the group range and the
		// material and type filters. This includes non-preset standards and requests with a group
		// range.
		QFilter materialNumberFilter = getMaterialFromToFilter(filterInfo, "material", isMaterialNumber);
		if (materialNumberFilter != null) {
			materialAndGroupFilter = materialAndGroupFilter.and(materialNumberFilter);

		}
		QFilter materialTypeFilter = handleMaterialTypeQfilter(filterInfo, "material.materialtype");
		if (materialTypeFilter != null) {
			materialAndGroupFilter = materialAndGroupFilter.and(materialTypeFilter);
		}
		DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet("bd_materialgroupdetail",
				"bd_materialgroupdetail",
				"group,group.number as groupnumber,group.name as groupname,material,material.number as materialnumber,material.materialtype as materialtype,material.name as materialname1,material.modelnum as modelnum1",
				materialAndGroupFilter.toArray(), null);
		return classifiedMaterialDataSet;
	}

	/**
	 * Filters an existing DataSet by the group range, material range and material type. The
	 * DataSet must have columns named groupNumber, material and material.materialtype, because the
	 * QFilter is applied in its string form.
	 */
	public static DataSet filterBaseStandardMateril(FilterInfo filterInfo, DataSet billSet) {
		QFilter materialAndGroupFilter = new QFilter("1", "=", "1");
		QFilter materialGroupNumberFilter = getDynamicObjectFromToFilter(filterInfo, "groupNumber",
				"materialgroupfrom", "materialgroupto");
		if (materialGroupNumberFilter != null) {
			materialAndGroupFilter = materialAndGroupFilter.and(materialGroupNumberFilter);
		}
		QFilter materialNumberFilter = getMaterialFromToFilter(filterInfo, "material", true);
		if (materialNumberFilter != null) {
			materialAndGroupFilter = materialAndGroupFilter.and(materialNumberFilter);
		}
		QFilter materialTypeFilter = handleMaterialTypeQfilter(filterInfo, "material.materialtype");
		if (materialTypeFilter != null) {
			materialAndGroupFilter = materialAndGroupFilter.and(materialTypeFilter);
		}
		return billSet.filter(materialAndGroupFilter.toString());

	}


	@Deprecated
	public static void addBeforeF7ControlUnitFilter(ListShowParameter showParameter, String key, String orgLogo,
			boolean orgIsMust, IFormView view) {
	}

	/**
	 * Shortens the filter summary. Groups are separated by ";  ", each group is "key：values" with
	 * a full-width colon, and values are separated by ";". Each group must contain that colon, or
	 * the [1] index fails.
	 */
	public static void formatDisplayFilterField(FormatShowFilterEvent e) {
		String formatedFilterString = e.getFormatedFilterString();
		if (StringUtils.isEmpty(formatedFilterString)) {
			return;
		}
		String[] formatedSplit = formatedFilterString.split(";  ");
		StringBuilder sb = new StringBuilder();
		for (String formated : formatedSplit) {

			String groupFormatedKey = formated.split("：")[0];
			String[] groupFormatedValue = formated.split("：")[1].split(";");
			// Groups longer than the limit keep their first 20 values and end with "......".
			// Shorter groups are copied whole with a trailing ";".
			if (groupFormatedValue.length > formatDisplayFilterFieldLength) {
				String[] newGroupFormated = new String[formatDisplayFilterFieldLength];
				System.arraycopy(groupFormatedValue, 0, newGroupFormated, 0, formatDisplayFilterFieldLength);
				sb.append(groupFormatedKey);
				sb.append('：');
				for (int m = 0; m < newGroupFormated.length; m++) {
					sb.append(newGroupFormated[m]);
					sb.append(';');

				}
				sb.append("......");
			} else {
				sb.append(formated);
				sb.append(';');
			}

		}
		e.setFormatedFilterString(sb.toString());

	}

	/**
	 * Builds the material type IN condition on the given property. A value without a comma is used
	 * as a single item, and a null value gives null.
	 */
	private static QFilter handleMaterialTypeQfilter(FilterInfo filterInfo, String property) {
		String materialtypehead = filterInfo.getString("materialtypehead");
		if (materialtypehead == null) {
			return null;
		}
		// 如果只有一个物料类型，则拼接过滤条件，并返回
		else if (!materialtypehead.contains(",")) {
			return new QFilter(property, "in", materialtypehead);
		}
		// 否则，取第一个逗号和最后一个逗号之间的值，如：,1,2,
		String changeMaterialType = materialtypehead.substring(materialtypehead.indexOf(',') + 1,
				materialtypehead.lastIndexOf(','));
		if (changeMaterialType.isEmpty()) {
			return null;
		} else {
			String[] materialTypeValueArray = changeMaterialType.split(",");
			return new QFilter(property, "in", materialTypeValueArray);
		}
	}

	/**
	 * 
	 * 描述：【所有者至】beforeF7Select事件
	 * 
	 * 
	 */
	private static void handleOwnerToBeforeF7Select(ListShowParameter showParameter, String orgLogo,
			boolean orgIsMust, IFormView view) {
		// The owner type picks which "owner from" field supplies the lower bound. A type other
		// than the three known ones adds nothing.
		Object selectedNumberValue = null;
		// 所有者类型为【财务组织】
		String ownerTypeHeadValue = (String) view.getModel().getValue("ownertypehead");
		if ("bos_org".equals(ownerTypeHeadValue)) {
			// For finance-org owners, the lower bound from the first "account owner from" row is
			// combined with the org-based owner set from beforeF7SelectAccountOwnerFrom.
			if (((DynamicObjectCollection) view.getModel().getValue("accountownerfrom")).size() != 0) {
				selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel().getValue("accountownerfrom"))
						.get(0)).getDynamicObject(1).get("number");
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("number", ">=", selectedNumberValue));
			}
			// 过滤出【库存组织】相关联的所有者
			beforeF7SelectAccountOwnerFrom(showParameter, orgLogo, orgIsMust, view);
			return;
		}
		// 所有者类型为【供应商】
		else if ("bd_supplier".equals(ownerTypeHeadValue)) {
			// 过滤出绑定到【库存组织】的供应商
			setShowParameterByOry(showParameter, orgLogo, orgIsMust, view);
			if (((DynamicObjectCollection) view.getModel().getValue("supplierownerfrom")).size() == 0) {
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel()
					.getValue("supplierownerfrom")).get(0)).getDynamicObject(1).get("number");
			// 将供应商号添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			return;
		}
		// 所有者类型为【客户】
		else if ("bd_customer".equals(ownerTypeHeadValue)) {
			setShowParameterByOry(showParameter, orgLogo, orgIsMust, view);
			if (((DynamicObjectCollection) view.getModel().getValue("customerownerfrom")).size() == 0) {
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel()
					.getValue("customerownerfrom")).get(0)).getDynamicObject(1).get("number");
			// 将客户号添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			return;
		}
	}

	/**
	 * 
	 * 描述：【管理者至】beforeF7Select事件
	 * 
	 * 
	 */
	private static void handleKeeperToBeforeF7Select(ListShowParameter showParameter, String orgLogo,
			boolean orgIsMust, IFormView view) {
		Object selectedNumberValue = null;
		// 管理者类型为【库存组织】
		String keeperTypeHeadValue = (String) view.getModel().getValue("keepertypehead");
		// Keepers of org type are limited to the permitted orgs only. Unlike the owner case, no
		// lower bound from accountkeeperfrom is added.
		if ("bos_org".equals(keeperTypeHeadValue)) {
			// 报表高级查询公共主要处理了组织有权限问题
			beforeF7SelectOrg(showParameter, view);
			return;
		}
		// 管理者类型为【供应商】
		else if ("bd_supplier".equals(keeperTypeHeadValue)) {
			// 过滤出绑定到【库存组织】的供应商
			setShowParameterByOry(showParameter, orgLogo, orgIsMust, view);
			if (((DynamicObjectCollection) view.getModel().getValue("supplierkeeperfrom")).size() == 0) {
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel()
					.getValue("supplierkeeperfrom")).get(0)).getDynamicObject(1).get("number");
			// 将供应商号添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			return;
		}
		// 管理者类型为【客户】
		else if ("bd_customer".equals(keeperTypeHeadValue)) {
			setShowParameterByOry(showParameter, orgLogo, orgIsMust, view);
			if (((DynamicObjectCollection) view.getModel().getValue("customerkeeperfrom")).size() == 0) {
				return;
			}
			selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) view.getModel()
					.getValue("customerkeeperfrom")).get(0)).getDynamicObject(1).get("number");
			// 将客户号添加到过滤条件
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("number", ">=", selectedNumberValue));
			return;
		}
	}

	private static QFilter getMaterialByStandard(String key, IFormView view) {
		// Returns 1=1, plus key IN the standard's materials unless the chosen standard is both
		// preset and the default standard id. For example, a preset standard with a different id
		// is still applied.
		QFilter qFilter = new QFilter("1", "=", 1);

		// 获取【物料分类标准】字段值
		DynamicObject materialgroupstandard = (DynamicObject) view.getModel().getValue("materialgroupstandard");
		// 如果【物料分类标准】字段不为空，且不是预置的通用分类标准，
		// 则将物料过滤成该分类标准下的物料
		if (materialgroupstandard != null) {
			if (!materialgroupstandard.getBoolean("ispreset")
					|| !AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID.equals(materialgroupstandard.getPkValue())) {

				// Loads the standard's group-detail rows from cache and collects each row's
				// material.id as the allowed set.
				Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail",
						"material",
						new QFilter("standard", "=", materialgroupstandard.getPkValue()).toArray());
				Set<Object> sets = new HashSet<>(dynamicObjects.size());
				for (Map.Entry<Object, DynamicObject> entry : dynamicObjects.entrySet()) {
					sets.add(entry.getValue().get("material.id"));
				}
				qFilter.and(key, "in", sets);
				return qFilter;
			}
		}
		return qFilter;
	}

	/**
	 * 描述：如果组织为空，则按物料分类标准过滤，如果不为空，则根据组织字段对应的所有组织进行过滤
	 * 
	 * @param orgLogo   组织字段key；key:value==》字段id:字段名称，如：org:库存组织
	 * @param orgIsMust 组织字段是否必录；true：必录；false：非必录
	 * @param view      表单视图
	 */
	private static QFilter getMaterialGroupByStandard(ListShowParameter showParameter, String orgLogo,
			boolean orgIsMust, IFormView view) {
		// Builds the group list filter. Status must be "C", and the groups must come from the
		// chosen standard, or the preset default when none is chosen.
		QFilter qFilter = new QFilter("1", "=", 1);
		// 获取【物料分类标准】字段值
		DynamicObject materialgroupstandard = (DynamicObject) view.getModel().getValue("materialgroupstandard");
		if (materialgroupstandard == null) {
			materialgroupstandard = BusinessDataServiceHelper.loadSingle(AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID,
					"bd_materialgroupstandard", "");
		}
		List<Long> orgIds = getOrgIds(orgLogo, view);
		Map<String, Object> params = new HashMap<String, Object>(2);
		if (orgIds.size() > 0) {
			// With selected orgs, the bd service returns a QFilter for the groups these orgs may
			// use in that standard. The standard and enable conditions are only added in the
			// no-org branch.
			QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupByOrgs",
					new Object[] { "bd_material", orgIds, materialgroupstandard.getPkValue(), true });
			qFilter.and(serviceResponse);
			params.put("useOrgs", orgIds);
			showParameter.setCustomParams(params);
		} else {
			params.put("isShowAllNoOrg", "true");
			showParameter.setCustomParams(params);
			qFilter.and("standard", "=", materialgroupstandard.getPkValue());
			qFilter.and("enable", "=", "1");
		}
		qFilter.and("status", "=", "C");
		// The standard's pk is added as the groupStandard param after the org params are passed
		// in.
		showParameter.setCustomParam("groupStandard", materialgroupstandard.getPkValue());
		return qFilter;
	}

	/**
	 * Returns the selected org ids in order. A single org gives its pk, a collection gives each
	 * row's fbasedataid_id, and a null or other value gives an empty list.
	 */
	private static List<Long> getOrgIds(String orgLogo, IFormView view) {
		Object org = view.getModel().getValue(orgLogo);

		List<Long> orgIds = new ArrayList<>(20);
		if (org instanceof DynamicObject) {
			// Goes through String.valueOf so that a pk of any numeric type becomes a Long.
			Long orgId = Long.valueOf(String.valueOf(((DynamicObject) org).getPkValue()));
			orgIds.add(orgId);
		} else if (org instanceof DynamicObjectCollection) {
			for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
				Long orgId = Long.valueOf(String.valueOf(dynamicObject.getLong("fbasedataid_id")));
				orgIds.add(orgId);
			}
		}
		return orgIds;
	}

}
