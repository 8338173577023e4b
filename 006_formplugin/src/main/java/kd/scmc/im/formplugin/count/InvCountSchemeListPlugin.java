/*
 * Configures the inventory count scheme list and opens the count bills that belong to selected
 * schemes. The org filter is limited to inventory orgs the user has permission for and that are
 * started, and an "org" custom parameter passed by the opener can preselect orgs. The page cache
 * key "isinitopen" links the filter methods: setFilter sets it on its first pass, and after that
 * filterContainerInit stops applying the opener's org defaults. The new button is blocked when the
 * selected main org is disabled. The "querycountbill" button opens the count bill list filtered by
 * the selected schemes, passing their org ids under the same "org" key.
 */
package kd.scmc.im.formplugin.count;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * @program: scmc
 * @description: 盘点方案列表插件
 */
public class InvCountSchemeListPlugin extends AbstractListPlugin {

    /**
     * 组织
     */
    private static final String Cust_ORG = "org";


    /**
     * 处理组织权控
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // When present, this parameter is treated as a List of org ids (see the cast below).
        Object org = this.getView().getFormShowParameter().getCustomParam(Cust_ORG);

        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();

        BillList billList = this.getControl("billlistap");
        String formId = billList.getEntityType().getName();
        // Permission orgs are looked up for this list's entity name together with the app the form
        // was opened from.
        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formId, this.getView().getFormShowParameter().getAppId());

        if (permissionOrgs != null && permissionOrgs.isEmpty() == false) {
            // Narrows the permitted orgs to started inventory orgs, shaped as combo items for the
            // filter.
            List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
            if (orgItem == null || orgItem.size() == 0) {
                if (permissionOrgs != null && permissionOrgs.size() > 0) {
                    // The user has permitted orgs but none is a started inventory org, so an error
                    // is shown and the org.id combo is emptied below.
                    this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
                }
                for (FilterColumn filterColumn : filterColumns) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    // Only the first org.id column is cleared; the loop stops there.
                    if (commonFilterColumn.getFieldName().equals("org.id")) {
                        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
                        listComItem.clear();
                        break;
                    }
                }
                //没有数据
            } else {
                for (FilterColumn filterColumn : filterColumns) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    // Unlike the branch above there is no break, so every org.id column gets the
                    // same items.
                    if (commonFilterColumn.getFieldName().equals("org.id")) {
                        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                        listcomitem.clear();
                        commonFilterColumn.setComboItems(orgItem);
                        // The first permitted org is the default. For example, items [101, 205]
                        // default to 101 unless an opener's list overrides it below.
                        commonFilterColumn.setDefaultValue(orgItem.get(0).getValue());
                        // Opener-supplied orgs replace the default only before setFilter has
                        // marked the page as initialised. Later rebuilds keep the single default.
                        // The ids are turned into strings to match the combo values.
                        if (org != null && this.getPageCache().get("isinitopen") == null) {
                            List<Object> orgIdList = (List<Object>) org;
                            commonFilterColumn.setDefaultValues(orgIdList.stream().map(Object::toString).toArray());
                        }
                    }
                }
            }
        } else {
            this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
        }

    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Filters are changed only when the list was opened with an "org" parameter. Otherwise the
        // filters are left as they are.
        Object org = this.getView().getFormShowParameter().getCustomParam(Cust_ORG);
        String isinitopen = this.getPageCache().get("isinitopen");
        if (org != null) {
            List<QFilter> listQFilters = e.getQFilters();
            Iterator<QFilter> iterator = listQFilters.iterator();
            if (isinitopen == null) {
                // The first pass removes every createtime condition from the filter list.
                while (iterator.hasNext()) {
                    if ("createtime".equals(iterator.next().getProperty())) {
                        iterator.remove();
                    }
                }
                // Marks the first load as done. Later passes take the else branch, and
                // filterContainerInit no longer applies the opener's orgs.
                this.getPageCache().put("isinitopen", "1");
            } else {
                // Later passes remove every condition on id instead.
                while (iterator.hasNext()) {
                    if ("id".equals(iterator.next().getProperty())) {
                        iterator.remove();
                    }
                }
            }

        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("tblnew".equals(evt.getItemKey())) {
            List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
            // The enable check runs only when exactly one main org is selected. With zero or
            // several, the new action goes ahead unchecked.
            if (selectedMainOrgIds == null || selectedMainOrgIds.size() != 1) {
                //必须选中一行数据
                return;
            }
            Long mainOrgId = selectedMainOrgIds.get(0);
            // Only the enable flag of the org is loaded, using the cached loader.
            DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable",
                    new QFilter[]
                            {new QFilter("id", "=", mainOrgId)});
            if (mainOrg.getBoolean("enable") == false) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作！",
                                "ImBillListPlugin_1",
                                "scmc-im-formplugin",
                                new Object[0]));
                // Cancelling here stops the new action before itemClick runs.
                evt.setCancel(true);
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        if ("querycountbill".equalsIgnoreCase(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                        "InvCountSchemeListPlugin_0", "scmc-im-formplugin", new Object[0]));
                return;
            }
            // Primary keys of the selected rows are the scheme ids that count bills refer to
            // through schemeid.
            List<Object> billIds = new ArrayList<>(selectedRows.size());
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                billIds.add(primaryKeyValue);
            }
            // The row limit of 1 only tests whether any count bill refers to the selected schemes.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "im_invcountbill", "id", new QFilter("schemeid", "in", billIds).toArray(), null, 1);
            if (dataSet.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到关联数据。",
                        "InvCountSchemeListPlugin_1", "scmc-im-formplugin", new Object[0]));
                return;
            }
            Set<Long> orgIds = new HashSet<>(16);
            // The multi-select org field returns one row per selected value, so the scheme org
            // repeats. The set removes the duplicates. For example, org 100 with mulorg 200 and
            // 300 gives rows (100,200) and (100,300), which become {100, 200, 300}.
            DataSet invCountSchemes = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "im_invcountscheme", "org, mulorg.fbasedataid_id",
                    new QFilter("id", "in", billIds).toArray(), null);
            for (Row row : invCountSchemes) {
                Long mulOrgId = row.getLong("mulorg.fbasedataid_id");
                Long org = row.getLong("org");
                orgIds.add(mulOrgId);
                orgIds.add(org);
            }

            if (billIds.size() > 0) {
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId("im_invcountbill");
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The collected org ids go to the opened list under the same "org" key this plugin
                // reads.
                lsp.setCustomParam(Cust_ORG, orgIds);
                // The opened list shows only count bills whose schemeid is one of the selected
                // schemes.
                QFilter filter = new QFilter("schemeid", "in", billIds);
                ListFilterParameter lfp = new ListFilterParameter();
                lfp.setFilter(filter);
                String formId = billList.getEntityType().getName();
                //仓库隔离过滤
                QFilter wareHoseFilter = WareHouseIsolateHelper.getWareHoseFilter(this.getView().getFormShowParameter().getAppId(), new ArrayList<>(orgIds), formId);
                // When warehouse isolation returns a condition for this app, these orgs and this
                // list's form, it is ANDed with the scheme filter. Otherwise only the scheme
                // filter is used.
                if (wareHoseFilter != null) {
                    lfp.setFilter(filter.and(wareHoseFilter));
                }
                //设置过滤条件



                lsp.setListFilterParameter(lfp);
                // Opens the filtered count bill list in a new main tab.
                this.getView().showForm(lsp);
            }
        }
    }
}
