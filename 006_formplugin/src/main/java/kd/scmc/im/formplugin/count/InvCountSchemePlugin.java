/*
 * Acts as the form plugin for an inventory count scheme bill. It narrows the org, warehouse,
 * location and material lookups, on the bill's fields and in its custom filter grid, to the
 * scheme's selected orgs or chosen warehouses. It keeps dependent fields consistent when orgs,
 * warehouses, split dimensions or the backup condition change. It stores the filter grid's
 * condition as JSON in filterstring_tag on save or submit and draws it back into the grid after
 * binding. It also checks imported org, warehouse and material numbers against permissions before
 * turning the numbers into ids. Most handlers read their org scope from getOrgIds, which prefers
 * the mulorg collection over the single org field.
 */
package kd.scmc.im.formplugin.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OrgHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 盘点方案
 */
public class InvCountSchemePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ItemClickListener,
        ClickListener, BeforeFilterF7SelectListener {

    private static final String algoKey = InvCountSchemePlugin.class.getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lookups opened from this filter grid arrive at the BeforeFilterF7SelectEvent overload of
        // beforeF7Select, which switches on the referenced entity; the bill fields registered next
        // arrive at the BeforeF7SelectEvent overload, which switches on the property name.
        FilterGrid filterGrid = getView().getControl("filtergridap");
        // 盘点字段注册beforeF7
        filterGrid.addBeforeF7SelectListener(this);
        FormUtils.addF7Listener(this, new String[] {"org", "warehouse", "location", "material", "mulorg"});

        // A click on querycountbill reaches itemClick, which opens the count bills linked to this
        // scheme.
        addItemClickListeners(new String[] {"querycountbill"});
        // 分单依据注册类型事件
        addItemClickListeners(new String[] {"dimension"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // On save or submit the grid's current condition is written into filterstring_tag before
        // the operation runs, so the saved bill carries what is on screen; every other operation
        // leaves the stored condition untouched.
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                setCustomFilter();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The dimension combo gets its items before data is bound, so a stored dimension value
        // already has a matching item; the grid's entity is set here so that the column reset and
        // the restored condition in afterBindData work against that entity.
        fillDimensionField();
        // 设置自定义过滤控件的默认过滤实体
        setDefaultCustomFilter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 重设自定义过滤列
        FilterGrid filterGrid = getView().getControl("filtergridap");
        // Columns are trimmed before setFilter restores the saved condition, and the location
        // field's enabled state is then set from the warehouses already loaded.
        resetFilterColumns(filterGrid);
        // 渲染自定义过滤控件
        setFilter();
        // 前端显示仓位
        handleLocationView();
    }

    /**
     * 自动填充组织信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On a new bill, initOrg either clears the default org or copies it into mulorg.
        initOrg();
    }

    /**
     * F7选择前过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Bill-field lookups open a list form, so the show parameter is cast to ListShowParameter
        // to reach its list filter parameter.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject invCountScheme = (DynamicObject)model.getDataEntity();
        // 根据组织类型进行过滤，增加权限控制。保证有权限
        DynamicObject org = invCountScheme.getDynamicObject("org");
        DynamicObjectCollection mulorgs = invCountScheme.getDynamicObjectCollection("mulorg");
        switch (fieldKey) {
            case "org":
            case "mulorg":
                // 盘点组织
                handleOrgF7Select(showParameter);
                break;
            case "warehouse":
                // 仓库
                this.handleWarehouseF7Select(org, mulorgs, showParameter);
                break;
            // Locations depend on the chosen warehouses, not on the orgs.
            case "location":
                // 仓位
                this.handleLocationF7Select(model, showParameter);
                break;
            case "material":
                // 物料
                this.handleMaterialF7Select(org, mulorgs, showParameter);
                break;
            default:
                break;
        }

    }

    /**
     * 自定义过滤控件F7选择前过滤
     */
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        // The switch key is the referenced base data entity of the grid column, not a field name,
        // so any grid column that refers to bd_material, bd_warehouse or bd_location gets the
        // matching filter.
        String fieldName = e.getRefEntityId();
        IDataModel model = this.getModel();
        DynamicObject invCountScheme = (DynamicObject)model.getDataEntity();
        // 根据组织类型进行过滤，增加权限控制。保证有权限
        DynamicObject org = invCountScheme.getDynamicObject("org");
        DynamicObjectCollection mulorgs = invCountScheme.getDynamicObjectCollection("mulorg");
        switch (fieldName) {
            // 盘点字段
            case "bd_material":
                // 物料
                this.handleCustomMaterialF7Select(org, mulorgs, e);
                break;
            case "bd_warehouse":
                // 仓库
                this.handleCustomWarehouseF7Select(org, mulorgs, e);
                break;
            case "bd_location":
                // 仓位
                this.handleCustomLocationF7Select(e);
                break;
            default:
                break;
        }

    }

    /**
     * 盘点方案字段变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read; for the dimension entry field its row
        // index names the row to roll back.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();

        switch (propName) {
            // 分单依据
            case "dimension":
                // The dimension handler needs only the old value and the row, because it rescans
                // every row of the entry.
                handleDimensionChangeEvent(oldValue, rowIndex);
                break;
            case "backupcondition":
                // 自动备份单据条件
                handleBackupconditionChangeEvent(newValue, oldValue);
                break;
            case "warehouse":
                // 仓库
                handleWarehouseChangeEvent(newValue);
                break;
            case "mulorg":
                // 盘点组织
                handleMulOrgChangeEvent(newValue, oldValue);
                break;
            default:
                break;
        }
    }

    /**
     * 按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        // Only querycountbill has a case; other item keys fall through with no effect.
        switch (operationKey) {
            case "querycountbill":
                // 查询盘点单据
                handleQueryCountBillClickEvent();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // checkBaseData throws KDBizException to reject the imported row, and on success rewrites
        // the warehouse and material ids inside sourceData in place.
        checkBaseData(sourceData);
    }

    /**
     * 填充组织
     */
    private void initOrg() {
        // Keeps the default org only when it is among the started orgs the user has permission
        // for, and fills mulorg with it then.
        String formId = getModel().getDataEntityType().getName();
        // With no default org there is nothing to check, and mulorg stays as it is.
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org == null) {
            return;
        }
        // The ids are compared in their string forms, so a Long id 100 matches "100" whatever
        // numeric type the helper returns.
        Object[] orgList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formId,
            getView().getFormShowParameter().getAppId());
        // 如果无有效且有权的组织，则不填充
        if (orgList == null || orgList.length == 0) {
            // No permitted and started org exists for this form and app, so the default org is
            // dropped.
            getModel().setValue("org", null);
        } else {
            String orgId = org.getPkValue().toString();
            boolean hasOrg = false;
            for (int i = 0; i < orgList.length; i++) {
                if (orgId.equals(orgList[i].toString())) {
                    hasOrg = true;
                    break;
                }
            }
            if (!hasOrg) {
                getModel().setValue("org", null);
            } else {
                // mulorg is filled with the single default org, so getOrgIds returns that one id
                // until the user changes it.
                getModel().setValue("mulorg", new Object[] {Long.valueOf(orgId)});
            }
        }
    }

    private void resetFilterColumns(FilterGrid filterGrid) {
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        // 过滤掉数量、单位、批号、物料名称、仓库启用仓位、最后更新日期、键值、组织及配置号名称字段
        List<Map<String, Object>> resetFilterColumns = new ArrayList(filterColumns.size());
        for (Map<String, Object> filterColumn : filterColumns) {
            // The grid describes each column as a map, and its field name sits under the fieldName
            // key.
            String fieldName = (String)filterColumn.get("fieldName");
            // The contains tests drop every column whose name includes the substring, so a name
            // such as baseqty goes along with qty, while the equals tests drop only those exact
            // names.
            if (fieldName.contains("qty") || fieldName.contains("unit") || fieldName.equals("lot.number")
                || fieldName.equals("materialname") || fieldName.equals("warehouse.isopenlocation")
                || fieldName.equals("updatetime") || fieldName.equals("keycol") || fieldName.contains("org")
                || fieldName.equals("configuredcode.name")) {
                continue;
            }
            resetFilterColumns.add(filterColumn);
        }
        // The trimmed list replaces the grid's columns, and updateView pushes that change to the
        // client.
        filterGrid.setFilterColumns(resetFilterColumns);
        getView().updateView("filtergridap");
    }

    /**
     * 自定义仓库F7:盘点方案分录
     */
    private void handleCustomWarehouseF7Select(DynamicObject org, DynamicObjectCollection mulOrgs,
        BeforeFilterF7SelectEvent e) {
        // With no org at all only a tip is shown; the event is not cancelled, and no org filter is
        // added to it.
        if (mulOrgs.isEmpty() && org == null) {
            getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZORG()));
            return;
        }
        String formId = getModel().getDataEntityType().getName();
        List<Long> orgIds = getOrgIds();
        // The isolation filter is appended to the event's existing filters, and a null result adds
        // nothing.
        QFilter filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, orgIds);
        if (filter != null) {
            e.getQfilters().add(filter);
        }
    }

    /**
     * 自定义仓位F7:盘点方案分录
     */
    private void handleCustomLocationF7Select(BeforeFilterF7SelectEvent e) {
        // 仓位父单据上的仓库字段的F7
        DynamicObjectCollection whs = (DynamicObjectCollection)this.getModel().getValue("warehouse");
        // 存放过滤后的仓库
        List<Long> whsIds = new ArrayList();
        if (whs != null && whs.size() > 0) { // 如果仓位的仓库字段有值则过滤
            for (int i = 0; i < whs.size(); i++) {
                DynamicObject wh = whs.get(i);
                // Entries of the multi-select warehouse field keep the referenced warehouse id in
                // the fbasedataid_id column.
                Object whid = wh.get("fbasedataid_id");
                whsIds.add(Long.parseLong(whid.toString()));
            }
            // Loads each chosen warehouse with its location entry rows, so the lookup can be
            // limited to locations listed on those warehouses.
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_warehouse", "location",
                new QFilter[] {new QFilter("id", "in", whsIds)});
            List<Long> locationids = new ArrayList();
            for (int i = 0; i < load.length; i++) {
                DynamicObject warehouse = load[i];
                DynamicObjectCollection locations = (DynamicObjectCollection)warehouse.get("entryentity");
                // A warehouse with no location rows adds nothing to the list.
                if (locations == null || locations.size() <= 0) {
                    continue;
                }
                for (int j = 0; j < locations.size(); j++) {
                    DynamicObject location = (DynamicObject)locations.get(j).get("location");
                    long locationid = Long.parseLong(location.getPkValue().toString());
                    locationids.add(Long.valueOf(locationid));
                }

            }
            // The location list replaces every filter on the event; if the chosen warehouses list
            // no locations, the in condition gets an empty list.
            e.setQfilters(Collections.singletonList(new QFilter("id", "in", locationids)));
        } else {
            // With no warehouse chosen, the only filter is status equal to "C".
            e.setQfilters(Collections.singletonList(new QFilter("status", "=", "C")));
        }
    }

    /**
     * 自定义物料F7:盘点方案分录
     */
    private void handleCustomMaterialF7Select(DynamicObject org, DynamicObjectCollection mulOrgs,
        BeforeFilterF7SelectEvent e) {
        if (mulOrgs.isEmpty() && org == null) {
            getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZORG()));
            return;
        }
        List<Long> orgIds = getOrgIds();
        QFilter materialSelectFilter = getMaterialSelectFilter(orgIds);
        // Unlike the custom warehouse lookup, this replaces the event's filter list instead of
        // appending to it.
        e.setQfilters(Collections.singletonList(materialSelectFilter));
    }

    private QFilter getMaterialSelectFilter(List<Long> orgIds) {
        // Both material lookups share this bd_material base data filter for the given org ids.
        return BaseDataServiceHelper.getBaseDataFilter("bd_material", orgIds, true);
    }

    /**
     * 处理盘点组织
     */
    private void handleMulOrgChangeEvent(Object newValue, Object oldValue) {
        // 如果前后的盘点组织有任何不一致的地方，就清空仓库和物料
        DynamicObjectCollection newMulOrgs = (DynamicObjectCollection)newValue;
        DynamicObjectCollection oldMulOrgs = (DynamicObjectCollection)oldValue;
        // A change that starts from an empty org set always clears warehouses and materials,
        // through the else branch below.
        if (!oldMulOrgs.isEmpty()) {
            Set<Long> oldOrgIds = new HashSet(16);
            Set<Long> newOrgIds = new HashSet(16);
            newMulOrgs.forEach((newMulorg) -> {
                newOrgIds.add(newMulorg.getLong("fbasedataid_id"));
            });
            oldMulOrgs.forEach((oldMulorg) -> {
                oldOrgIds.add(oldMulorg.getLong("fbasedataid_id"));
            });
            // The orgs kept in both sets are removed from the old set, leaving only orgs that were
            // dropped. Example: old {1, 2} and new {2, 3} leave {1}, so the fields are cleared;
            // old {1} and new {1, 2} leave an empty set, so adding orgs keeps the current
            // warehouses and materials.
            Set<Long> collectSet =
                    newOrgIds.stream().filter(oldOrgIds::contains).collect(Collectors.toSet());
            oldOrgIds.removeAll(collectSet);
            if (!oldOrgIds.isEmpty()) {
                getModel().setValue("warehouse", null);
                getModel().setValue("material", null);
            }
        } else {
            getModel().setValue("warehouse", null);
            getModel().setValue("material", null);
        }
    }

    /**
     * 仓库变更事件的处理
     */
    private void handleWarehouseChangeEvent(Object newValue) {
        // 点击仓库的时候，如果没有选择仓库就点击仓位，弹出的仓位会是所有仓位，所以如果仓库发送变更，把仓位清空
        getModel().setValue("location", null);

        // A null new value means every warehouse was removed, which falls through to enabling
        // location.
        if (newValue != null) {
            for (DynamicObject dys : (DynamicObjectCollection)newValue) {
                // If any chosen warehouse has isopenlocation off, the location field is disabled;
                // it stays enabled only when every chosen warehouse has locations switched on.
                if (!dys.getDynamicObject("fbasedataid").getBoolean("isopenlocation")) {
                    this.getView().setEnable(Boolean.FALSE, new String[] {"location"});
                    return;
                }
            }
        }
        this.getView().setEnable(Boolean.TRUE, new String[] {"location"});
    }

    /**
     * 根据仓库是否启用仓位控制仓位字段是否可编辑
     */
    private void handleLocationView() {
        // Runs the same rule as handleWarehouseChangeEvent, but reads the bound value, so the
        // field state is right when an existing bill opens.
        DynamicObjectCollection warehouse = (DynamicObjectCollection)this.getModel().getValue("warehouse");
        if (warehouse != null) {
            for (DynamicObject dys : warehouse) {
                if (!dys.getDynamicObject("fbasedataid").getBoolean("isopenlocation")) {
                    this.getView().setEnable(Boolean.FALSE, new String[] {"location"});
                    return;
                }
            }
        }
        this.getView().setEnable(Boolean.TRUE, new String[] {"location"});
    }

    /**
     * 盘点组织过滤
     */
    private void handleOrgF7Select(ListShowParameter showParameter) {
        List<Long> hasPermissionOrgs = OrgHelper.getHasPermissionOrg(getModel().getDataEntityType().getName());
        // The org lookup lists only orgs the user holds permission for on this form, and that
        // filter replaces any existing ones.
        QFilter orgFilter = new QFilter("id", "in", hasPermissionOrgs);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(orgFilter));
    }

    /**
     * 仓库过滤
     */
    private void handleWarehouseF7Select(DynamicObject org, DynamicObjectCollection mulOrgs,
        ListShowParameter showParameter) {
        // As in the custom lookup, only a tip is shown and no filter is set when both org fields
        // are empty.
        if (mulOrgs.isEmpty() && org == null) {
            getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZORG()));
            return;
        }

        String formId = getModel().getDataEntityType().getName();
        List<Long> orgIds = getOrgIds();
        List<QFilter> qFilters = new ArrayList(2);
        // Warehouses must pass both the isolation filter for this form and the base data filter
        // for the same org ids.
        QFilter customWarehouseF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, orgIds);
        QFilter warehouseUFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgIds, true);
        qFilters.add(customWarehouseF7Filter);
        qFilters.add(warehouseUFilter);

        // The two filters replace the list's existing quick filters.
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * 物料过滤
     */
    private void handleMaterialF7Select(DynamicObject org, DynamicObjectCollection mulOrgs,
        ListShowParameter showParameter) {
        if (mulOrgs.isEmpty() && org == null) {
            getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZORG()));
            return;
        }

        List<Long> orgIds = getOrgIds();

        QFilter materialSelectFilter = getMaterialSelectFilter(orgIds);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(materialSelectFilter));
    }

    /**
     * 仓位过滤
     */
    private void handleLocationF7Select(IDataModel model, ListShowParameter showParameter) {
        // 仓位父单据上的仓库字段的F7
        DynamicObjectCollection whs = (DynamicObjectCollection)model.getValue("warehouse");
        // 存放过滤后的仓库
        List<Long> whsIds = new ArrayList();

        if (whs != null && whs.size() > 0) { // 如果仓位的仓库字段有值则过滤
            for (int i = 0; i < whs.size(); i++) {
                DynamicObject wh = whs.get(i);
                Object whid = wh.get("fbasedataid_id");
                whsIds.add(Long.parseLong(whid.toString()));
            }
            // Builds the same location id list as handleCustomLocationF7Select, but for the bill's
            // location field.
            DynamicObject[] load =
                    BusinessDataServiceHelper.load("bd_warehouse", "location", new QFilter[] {new QFilter("id", "in", whsIds)});
            List<Long> locationids = new ArrayList();
            for (int i = 0; i < load.length; i++) {
                DynamicObject warehouse = load[i];
                DynamicObjectCollection locations = (DynamicObjectCollection)warehouse.get("entryentity");
                if (locations == null || locations.size() <= 0) {
                    continue;
                }
                for (int j = 0; j < locations.size(); j++) {
                    DynamicObject location = (DynamicObject)locations.get(j).get("location");
                    long locationid = Long.parseLong(location.getPkValue().toString());
                    locationids.add(Long.valueOf(locationid));
                }
            }
            // Here the result goes through setFilter on the list filter parameter, not into a
            // quick filter list.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", locationids));
        } else {
            showParameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));
        }
    }

    private void handleQueryCountBillClickEvent() {
        Object schemeId = getModel().getValue("id");
        // Asks for at most one row of count bills with this scheme id, since the query only needs
        // to know whether any exists.
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invcountbill", "id",
                    new QFilter("schemeid", "=", schemeId).toArray(), null, 1);
        if (dataSet.isEmpty()) {
            getView().showTipNotification(
                ResManager.loadKDString("未找到关联数据。", "InvCountSchemePlugin_3", "scmc-im-formplugin"));
        } else {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("im_invcountbill");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Count bills are matched on their schemeid pointing at this scheme's id.
            QFilter filter = new QFilter("schemeid", "=", getModel().getValue("id"));
            ListFilterParameter lfp = new ListFilterParameter();
            List<Long> orgIds = getOrgIds();
            // The list opens under the scheme's org ids, which are also sent as the org custom
            // parameter.
            lsp.setUseOrgIds(orgIds);
            lfp.setFilter(filter);

            String formId = getModel().getDataEntityType().getName();
            QFilter wareHoseFilter =
                    WareHouseIsolateHelper.getWareHoseFilter(getView().getFormShowParameter().getAppId(), orgIds, formId);
            if (wareHoseFilter != null) {
                lfp.setFilter(filter.and(wareHoseFilter));
            }

            lsp.setListFilterParameter(lfp);
            lsp.setCustomParam("org", orgIds);
            this.getView().showForm(lsp);
        }
    }

    private List<Long> getOrgIds() {
        DynamicObject invCountSchemeObj = (DynamicObject)getModel().getDataEntity();
        DynamicObjectCollection mulorgs = invCountSchemeObj.getDynamicObjectCollection("mulorg");
        DynamicObject org = invCountSchemeObj.getDynamicObject("org");
        List<Long> orgIds = new ArrayList(16);
        // mulorg wins when it has rows; otherwise the single org is used, and the list is empty if
        // neither is set. Example: mulorg {10, 20} with org 30 gives [10, 20].
        if (!mulorgs.isEmpty()) {
            for (DynamicObject mulorg : mulorgs) {
                orgIds.add(mulorg.getLong("fbasedataid_id"));
            }
        } else if (org != null) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    private void handleBackupconditionChangeEvent(Object newValue, Object oldValue) {
        // Null and an empty string both count as empty; the old value is put back, and the error
        // is shown.
        if (newValue == null || "".equals(newValue)) {
            getModel().setValue("backupcondition", oldValue);
            getView().showErrorNotification(
                ResManager.loadKDString("数据备份条件不能为空。", "InvCountSchemePlugin_1", "scmc-im-formplugin"));
        }
    }

    private void handleDimensionChangeEvent(Object oldValue, int rowIndex) {
        DynamicObjectCollection entrys = getModel().getEntryEntity("dimensionentity");
        Set<String> rowValueSet = new HashSet<>();
        // Every row is rescanned and blank rows are skipped. On the first repeated value, the row
        // just edited goes back to its old value, whichever earlier row it repeats. Example: rows
        // A, B, with row 2 changed to A, hit A twice, so row 2 returns to B.
        for (DynamicObject entry : entrys) {
            String dimesionRowValue = entry.getString("dimension");
            if (StringUtils.isEmpty(dimesionRowValue)) {
                continue;
            }
            if (rowValueSet.contains(dimesionRowValue)) {
                getModel().setValue("dimension", oldValue, rowIndex);
                getView().showErrorNotification(
                    ResManager.loadKDString("分单依据不能有重复值", "InvCountSchemePlugin_2", "scmc-im-formplugin"));
                return;
            } else {
                rowValueSet.add(dimesionRowValue);
            }
        }
    }

    /**
     * 将自定义过滤控件的条件序列化保存到单据
     */
    private void setCustomFilter() {
        FilterGrid filterGrid = getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // An empty condition stores null, and setFilter then leaves the grid alone when the bill
        // reopens.
        if (filterCondition.getFilterRow().isEmpty()) {
            getModel().getDataEntity().set("filterstring_tag", null);
        } else {
            // The whole condition object is kept as JSON, and setFilter reads it back as the same
            // FilterCondition type.
            String filterString = SerializationUtils.toJsonString(filterCondition);
            getModel().getDataEntity().set("filterstring_tag", filterString);
        }
    }

    /**
     * 根据单据保存的过滤条件渲染自定义过滤控件
     */
    private void setFilter() {
        String billfilterstr = (String)getModel().getDataEntity().get("filterstring_tag");
        // Without a stored string the grid keeps whatever beforeBindData and the column reset left
        // in it.
        if (billfilterstr != null && !"".equals(billfilterstr)) {
            FilterCondition filterCondition =
                    (FilterCondition)SerializationUtils.fromJsonString(billfilterstr, FilterCondition.class);
            FilterGrid filterGrid = getView().getControl("filtergridap");
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * 设置自定义过滤控件的默认过滤实体
     */
    private void setDefaultCustomFilter() {
        FilterGrid filterGrid = getView().getControl("filtergridap");
        if (null != filterGrid) {
            // The entity comes from InvAccConst.getBalTb(), and its fields become the candidate
            // filter columns that resetFilterColumns trims.
            filterGrid.setEntityNumber(InvAccConst.getBalTb());
        }
    }

    /**
     * 分单依据枚举
     */
    private void fillDimensionField() {
        Map<String, LocaleString> dymaccModelDimensionMapExcludeqty =
                InvCountSchemeConst.getDymaccModelDimensionMapExcludeQty();
        ComboEdit control = getControl("dimension");
        List<ComboItem> comboItems = new ArrayList(dymaccModelDimensionMapExcludeqty.size());
        for (Map.Entry<String, LocaleString> entry : dymaccModelDimensionMapExcludeqty.entrySet()) {
            // biztime is the one dimension from the constant map that the combo does not offer.
            if ("biztime".equals(entry.getKey())) {
                continue;
            }
            comboItems.add(new ComboItem(entry.getValue(), entry.getKey()));
        }
        control.setComboItems(comboItems);
    }

    private void checkBaseData(Map<String, Object> sourceData) {
        List<String> orgNumList = new ArrayList(16);
        List<String> wareHouseNumList = new ArrayList(16);
        List<String> materialNumList = new ArrayList(16);
        // Each field's imported value is a comma-separated list of numbers, split by
        // getDataNumList.
        orgNumList.addAll(getDataNumList(sourceData, "mulorg"));
        wareHouseNumList.addAll(getDataNumList(sourceData, "warehouse"));
        materialNumList.addAll(getDataNumList(sourceData, "material"));
        // Without imported org numbers the method returns before any check, so warehouses and
        // materials keep their numbers and updateBaseData never runs.
        if (orgNumList.isEmpty()) {
            return;
        }
        // 判断当前是否有新增盘点方案权限的组织
        List<Long> hasPermissionOrg = OrgHelper.getHasPermissionOrg("im_invcountscheme");
        DataSet orgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,number",
            new QFilter("number", "in", orgNumList).toArray(), null, -1);
        Map<Long, String> orgIdMap = new HashMap(16);
        for (Row row : orgSet) {
            Long orgId = row.getLong("id");
            String orgNum = row.getString("number");
            orgIdMap.put(orgId, orgNum);
        }
        // Orgs that exist but are outside the permitted list remain after this removal and fail
        // the import, and so do numbers that match no org.
        Set<Long> newOrgIdSet = new HashSet(orgIdMap.keySet());
        newOrgIdSet.removeAll(hasPermissionOrg);
        // Numbers that matched no org at all are found by removing every number the query returned
        // from the imported list.
        List<String> unknownOrgNums = new ArrayList<>(orgNumList);
        unknownOrgNums.removeAll(orgIdMap.values());
        // 判断是否存在无效或无权限的库存组织
        if (!newOrgIdSet.isEmpty() || !unknownOrgNums.isEmpty()) {
            StringBuilder orgNumStr = new StringBuilder();
            unknownOrgNums.forEach((orgNum) -> orgNumStr.append(orgNum).append(","));
            newOrgIdSet.forEach((orgId) -> {
                // The trailing comma is cut by taking the substring up to the last comma; the
                // list is non-empty here, so a comma always exists.
                orgNumStr.append((String)orgIdMap.get(orgId)).append(",");
            });
            String orgNumSubStr = orgNumStr.substring(0, orgNumStr.lastIndexOf(","));
            throw new KDBizException(
                String.format(ResManager.loadKDString("“库存组织”数据不存在，或者没有权限：编码“%s”。",
                    "InvCountSchemePlugin_4", "scmc-im-formplugin"), orgNumSubStr));
        }

        // 判断仓库
        StringBuilder errMsg = new StringBuilder();
        // Warehouse and material checks are scoped to the orgs found by number, which passed the
        // permission check above.
        List<Long> orgIdList = new ArrayList(orgIdMap.keySet());
        QFilter warehouseFilter = new QFilter("number", "in", wareHouseNumList);
        // The isolation filter gets its own copy of the id list.
        QFilter customWarehouseF7Filter = WareHouseIsolateHelper
            .getCustomWarehouseF7Filter("im_invcountscheme", new ArrayList(orgIdList));
        if (customWarehouseF7Filter != null) {
            warehouseFilter.and(customWarehouseF7Filter);
        }

        QFilter warehouseUFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgIdList, true);
        if (warehouseUFilter != null) {
            warehouseFilter.and(warehouseUFilter);
        }
        DataSet wareHouseSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse", "id,number",
            warehouseFilter.toArray(), null, -1);
        Map<String, Long> warehouseMap = new HashMap(16);
        for (Row row : wareHouseSet) {
            Long warehouseId = row.getLong("id");
            String warehouseNum = row.getString("number");
            warehouseMap.put(warehouseNum, warehouseId);
        }
        // Any warehouse number missing from the query result is reported; the message prints both
        // lists through List.toString, such as [W1, W2].
        List<String> noPermissionWareList = new ArrayList(wareHouseNumList);
        noPermissionWareList.removeAll(warehouseMap.keySet());
        if (!noPermissionWareList.isEmpty()) {
            errMsg.append(String.format(ResManager.loadKDString("引入失败，编码为%1$s的仓库，在编码%2$s的库存组织下没有分配，或者没有数据权限。",
                "InvCountSchemePlugin_5", "scmc-im-formplugin"), noPermissionWareList, orgNumList));
        }
        // 判断物料
        QFilter materialFilter = new QFilter("number", "in", materialNumList);
        QFilter materialUFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgIdList, true);
        if (materialUFilter != null) {
            materialFilter.and(materialUFilter);
        }
        DataSet materialSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,number",
            materialFilter.toArray(), null, -1);
        Map<String, Long> materialMap = new HashMap(16);
        for (Row row : materialSet) {
            Long materialId = row.getLong("id");
            String materialNum = row.getString("number");
            materialMap.put(materialNum, materialId);
        }
        List<String> noPermissionMatList = new ArrayList(materialNumList);
        noPermissionMatList.removeAll(materialMap.keySet());
        if (!noPermissionMatList.isEmpty()) {
            errMsg.append(String.format(ResManager.loadKDString("引入失败，编码为%1$s的物料，在编码%2$s的库存组织下没有分配，或者没有数据权限。",
                "InvCountSchemePlugin_6", "scmc-im-formplugin"), noPermissionMatList, orgNumList));
        }
        // Warehouse and material errors are gathered first and thrown together as one exception.
        if (StringUtils.isNotBlank(errMsg)) {
            throw new KDBizException(errMsg.toString());
        }
        // The ids are rewritten only after every check passes, so each imported number has an
        // entry in its map.
        updateBaseData(sourceData, warehouseMap, materialMap);
    }

    /**
     * 引入基础资料重新赋值ID
     *
     * @param sourceData 数据
     * @param warehouseMap 仓库key: Number,value:Id
     * @param materialMap 物料key: Number,value:Id
     */
    private void updateBaseData(Map<String, Object> sourceData, Map<String, Long> warehouseMap,
        Map<String, Long> materialMap) {
        Map<String, Object> imptWarehouseMap = (Map<String, Object>)sourceData.get("warehouse");
        // getOrDefault returns number when importprop is absent, so the branch is skipped only
        // when the map is null or importprop is present and mapped to null.
        if (imptWarehouseMap != null && imptWarehouseMap.getOrDefault("importprop", "number") != null) {
            String imptWarehouse = (String)imptWarehouseMap.get("number");
            String[] splitWarehouseNums = imptWarehouse.split(",");
            List<Long> warehouseIds = new ArrayList(16);
            for (String splitWarehouseNum : splitWarehouseNums) {
                // Each split number was already found in warehouseMap during checkBaseData,
                // because the same split fed the check.
                Long warehouseId = warehouseMap.get(splitWarehouseNum);
                warehouseIds.add(warehouseId);
            }
            // The id list's toString loses its brackets, so [11, 22] becomes "11, 22", with a
            // space after each comma, stored under id.
            String wareHouseIdStr = warehouseIds.toString().replace("[", "").replace("]", "");
            imptWarehouseMap.put("id", wareHouseIdStr);
        }
        Map<String, Object> imptMaterialMap = (Map<String, Object>)sourceData.get("material");
        // Materials go through the same steps as warehouses, using materialMap for the number to
        // id lookup.
        if (imptMaterialMap != null && imptMaterialMap.getOrDefault("importprop", "number") != null) {
            String imptMaterial = (String)imptMaterialMap.get("number");
            String[] splitMaterialNums = imptMaterial.split(",");
            List<Long> materialIds = new ArrayList(16);
            for (String splitMaterialNum : splitMaterialNums) {
                Long materialId = materialMap.get(splitMaterialNum);
                materialIds.add(materialId);
            }
            String materialIdStr = materialIds.toString().replace("[", "").replace("]", "");
            imptMaterialMap.put("id", materialIdStr);
        }
    }

    private List<String> getDataNumList(Map<String, Object> sourceData, String fieldKey) {
        List<String> dataNumList = new ArrayList(16);
        Map<String, Object> dataMap = (Map<String, Object>)sourceData.get(fieldKey);
        // Same importprop test as updateBaseData, so numbers are collected exactly when the
        // rewrite will later handle that field.
        if (dataMap != null && dataMap.getOrDefault("importprop", "number") != null) {
            String mulOrgNum = (String)dataMap.get("number");
            // The split does not trim, so "A, B" yields "A" and " B", and the second number is
            // then looked up with its leading space.
            String[] splitOrgNums = mulOrgNum.split(",");
            dataNumList.addAll(Arrays.asList(splitOrgNums));
        }
        return dataNumList;
    }

}
