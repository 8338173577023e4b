/*
 * Adds inventory-bill rules to a bill list, all keyed on the entity type name of the "billlistap"
 * list control. Toolbar clicks are vetted first: copying a single charge-off bill is refused, and
 * so is creating a bill when the one selected main organization is disabled. When the list loads,
 * the organization filter's options are narrowed to permitted organizations with inventory
 * started, and the organization F7 lookup is limited the same way. Rows are sorted, filtered by
 * operator group and warehouse isolation, and have material names filled in. With select-all, only
 * keys are fetched and name filling is skipped.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 *<b> 区分库存单据的父类</b>
 */
public class ImBillListPlugin extends AbstractListPlugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Primary keys of the selected rows. The copy check runs only when exactly one row is
		// selected, so a multi-row copy passes unchecked.
		Object[] pks = selectedRows.getPrimaryKeyValues();
		// 仅选中一行复制时，冲销单据不允许复制
		if ("tblcopy".equals(itemKey) && pks.length == 1) {
			String entityName = billList.getEntityType().getName();
			// Loads only the ischargeoff field, which is all the check reads.
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(pks[0], entityName,
					"ischargeoff");
			boolean isCaBill = bill.getBoolean("ischargeoff");
			if (isCaBill) {
				getView().showTipNotification(ResManager.loadKDString("冲销单据不允许复制。",
						"ImBillEditPlugin_33", "scmc-im-formplugin"));
				// Cancelling the event stops the copy from running.
				evt.setCancel(true);
			}
		} else if ("tblnew".equals(itemKey)) {
			List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
            // The enable check runs only when exactly one main organization is selected. With none
            // or several, creating a bill goes ahead unchecked.
            if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
            	// 新增时检查主业务组织是否启用
            	Long mainOrgId = selectedMainOrgIds.get(0);
				// Reads just the enable flag of that organization through the cached bos_org
				// lookup.
				DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache(
						"bos_org", "enable",
						new QFilter[] { new QFilter("id", "=", mainOrgId) });
            	if (!mainOrg.getBoolean("enable")) {
            		getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作！",
							"ImBillListPlugin_1", "scmc-im-formplugin"));
					evt.setCancel(true);
            	}
            }
        }
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			// 全选时仅取主键
			@Override
			protected boolean isOnlyPK4SelectedAllRows() {
				// Returning true makes a select-all fetch primary keys only. This matches
				// beforePackageData, which skips filling material names in that state.
				return true;
			}
		});
		// The custom provider is set before the superclass runs.
		super.beforeCreateListDataProvider(args);
	}	

	/**
	 * message:设置物料名称
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		BillList billList = getControl("billlistap");
		String formId = billList.getEntityType().getName();
		// Adjustment, assembly and disassembly bills are skipped, so they never get material names
		// filled here.
		if (!("im_adjustbill".equals(formId) || "im_assembbill".equals(formId) || "im_disassemblebill".equals(formId))) {
			 // 性能优化代码，选中整表时不执行。
			if (billList.getEntryState().isSelectAllRows()) {
				return;
			}
			MaterialNameProvider.setMaterialName(e.getPageData());
		}

	}

	/**
	 * message:根据权限过滤库存组织
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		BillList billList = getControl("billlistap");
		String entityName = billList.getEntityType().getName();
		// 查询用户权限内所有业务组织
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper
				.getPermissionOrgsByAppId(entityName, getView().getFormShowParameter().getAppId());
		// An empty permission list shows an error but does not return. The next call then gives no
		// items, and the branch below clears the combo without a second message, because
		// permissionOrgs.size() is 0.
		if (permissionOrgs.isEmpty()) {
			getView().showErrorNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
		}
		// 获取有权限的并且启用库存的业务组织
		List<ComboItem> orgItem = NewInvOrgHelper
				.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
		// With no usable organization, the "org.name" combo is emptied, so no organization can be
		// picked, and the method returns early.
		if (orgItem == null || orgItem.size() == 0) {
			// 判断有没有库存组织，有报未启用提示，没有报无权限提示
			if (permissionOrgs.size() > 0) {
				getView().showErrorNotification(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
			}
			// 清空"库存组织"过滤字段的下拉项
			List<FilterColumn> filterColumns = args.getFilterContainerInitEvent()
					.getCommonFilterColumns();
			for (FilterColumn filterColumn : filterColumns) {
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				if (commonFilterColumn.getFieldName().equals("org.name")) {
					List<ComboItem> listComItem = commonFilterColumn.getComboItems();
					listComItem.clear();
					break;
				}
			}
			return;
		}
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent()
				.getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumns) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			if (commonFilterColumn.getFieldName().equals("org.name")) {
				ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
				// A normal open replaces the combo with the allowed organizations and defaults to
				// the first. orgItem is non-empty here because of the early return above.
				if (formShowParameter.getLinkQueryPkIdCollection().isEmpty()) {
					// 重设下拉列表
					List<ComboItem> listComItem = commonFilterColumn.getComboItems();
					listComItem.clear();
					commonFilterColumn.setComboItems(orgItem);
					commonFilterColumn.setDefaultValue(orgItem.get(0).getValue());
				}else{
					// 联查进入时不设默认组织
					commonFilterColumn.setDefaultValue(null);
				}
			}

		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		if (args.getFieldName().equals("org.id")) {
			QFilter qFilter = new QFilter("startstatus", "=", "B");
			Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper
					.loadFromCache("im_invstart", "id,org,startdate", new QFilter[] { qFilter });
			// If no record has startstatus equal to B, no filter is added and the F7 lists
			// organizations without this restriction.
			if (null != tempInvAcc && !tempInvAcc.isEmpty()) {
				List<Long> orgDOs = new ArrayList<Long>(tempInvAcc.size());
				for (DynamicObject orgObj : tempInvAcc.values()) {
					// Collects the organization id of each matching record into the "in" filter on
					// id.
					orgDOs.add(orgObj.getLong("org.id"));
				}
				QFilter orgIdFilter = new QFilter("id", "in", orgDOs);
				args.addCustomQFilter(orgIdFilter);
			}
		}
		super.filterContainerBeforeF7Select(args);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Newest business date first, then the highest bill number among bills with the same date.
		e.setOrderBy("biztime desc,billno desc"); // 按业务日期、单据编号倒序排列
		BillList billList = getControl("billlistap");
		String entityName = billList.getEntityType().getName();
		// Both helpers receive the same app id, selected main organization ids and entity name,
		// and each adds its own conditions to the event.
		String appId = this.getView().getFormShowParameter().getAppId();
		// 根据操作组过滤
		OperatorGroupHelper.setOperatorGroupFilter(appId, e, getSelectedMainOrgIds(), entityName);
		// 根据仓库隔离设置过滤仓库
		WareHouseIsolateHelper.setWareHoseFilter(appId, e, getSelectedMainOrgIds(), entityName);
	}

}
