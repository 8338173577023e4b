/*
 * List plugin for warehouse setup records with start status B that drives finishing and reversing
 * initialization. On filter init it limits the organization filter to inventory orgs the user may
 * use and that are started, and it keeps the chosen org id under the page cache key "org.id".
 * Search clicks update that key, and showInitForm reads it when no row is current. Each toolbar
 * action first loads the selected records and checks permission for each of their organizations.
 * It then opens the modal im_init_exe form or runs a batch through InitExecHelper, and the list is
 * refreshed afterwards.
 */
package kd.scmc.im.formplugin.acc.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.helper.InitExecHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * @description: 结束初始化/反初始化插件类
 */

public class FinishInitListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Clearing this list further down disables the organization filter entirely.
        List<FilterColumn> filterColumns = args
                .getFilterContainerInitEvent().getCommonFilterColumns();
        //有权限的库存组织
        List<Map<String,String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId("im_warehousesetup",
                this.getView().getFormShowParameter().getAppId());
        // This only notifies; execution continues and the started-org lookup still runs with the
        // null or empty list.
        if (permissionOrgs == null || permissionOrgs.isEmpty()) {
            this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
        }
        List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(
                permissionOrgs
        );
        // With no started org, clearing the columns makes the loop below do nothing; the second
        // message is shown only when permitted orgs exist, so an empty permission list does not
        // produce both notices.
        if (CommonUtils.isNull(orgItem)) {
            //没有已启用的库存组织时清空过滤列，并提示没有启用
            filterColumns.clear();
            if (permissionOrgs != null && permissionOrgs.size() > 0) {
                this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
            }
        }

        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // The org combo is replaced with the permitted, started orgs and defaults to the first
            // one, and that value is cached so showInitForm has an org before any search click.
            if (commonFilterColumn.getFieldName().equals("org.number")) {
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(orgItem);
                commonFilterColumn.setDefaultValue(orgItem.get(0).getValue());
                //初始化保存组织标识
                this.getPageCache().put("org.id", orgItem.get(0).getValue());
            }
        }
    }

    /**
     * @Description: 设置初始化单据默认过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Only setup records whose startstatus is B are listed.
        e.getQFilters().add(new QFilter("startstatus", "=", "B"));
        //界面默认使业务日期从大到小有序、单据编码从大到小有序；
        e.setOrderBy("biztime desc,billno desc");
    }


    /**
     * @Description: 过滤栏查询
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Each custom filter item maps "FieldName" and "Value" to lists, and only the first
        // element of each is used.
        List<Map<String, List<Object>>> customfilter
                = (List<Map<String, List<Object>>>) args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customfilter != null) {
            for (Map<String, List<Object>> filteritem : customfilter) {

                String filterName = filteritem.get("FieldName").get(0).toString();
                /*
                缓存组织
                 */
                if ("org.id".equals(filterName)) {
                    String orgId = filteritem.get("Value").get(0).toString();
                    // An empty value means the org filter was cleared; caching null makes
                    // showInitForm fall back to the default inventory org.
                    if (orgId.equals("")) {
                        this.getPageCache().put("org.id", null);
                        continue;
                    }
                    this.getPageCache().put("org.id", orgId);
                }
            }
        }
    }


    /**
     * @Description: 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_init", "bar_uninit");
    }

    /**
     * @Description: 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The selected records are loaded for every clicked item, before the key is examined.
        Map<Object, DynamicObject> selectedInitRows = this.getSelectedInitRows();
        // Lowercasing with the ENGLISH locale keeps key matching independent of the server's
        // default locale; single-row keys open the form, while batch keys run processInit
        // directly.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "bar_init":
                if (this.checkFinishInitPerm("init", selectedInitRows)) {
                    this.showInitForm("init");
                }
                break;
            case "bar_uninit":
                if (this.checkFinishInitPerm("uninit", selectedInitRows)) {
                    this.showInitForm("uninit");
                }
                break;
            case "bar_batchinit":
                if (this.checkFinishInitPerm("init", selectedInitRows)) {
                    this.processInit("init", selectedInitRows);
                }
                break;
            case "bar_batchuninit":
                if (this.checkFinishInitPerm("uninit", selectedInitRows)) {
                    this.processInit("uninit", selectedInitRows);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @Description: 弹出窗口回调函数（结束初始化/反初始化表单）
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Refreshes regardless of how the popup was closed or which action id it carried.
        super.closedCallBack(e);
        //刷新
        this.getView().invokeOperation("refresh");
    }

    /**
     * @Description: 提取选中行信息
     */
    private Map<Object, DynamicObject> getSelectedInitRows() {
        // Null primary keys are skipped and the set removes duplicates; with no selection
        // collection an empty map is returned, which makes checkFinishInitPerm return false.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection initInfo = list.getSelectedRows();
        if (initInfo == null) {
            return new HashMap<>();
        }
        Set<Object> initPks = new HashSet<>(initInfo.size());
        for (ListSelectedRow listSelectedRow : initInfo) {
            Object pkValue = listSelectedRow.getPrimaryKeyValue();
            if (pkValue == null) {
                continue;
            }
            initPks.add(pkValue);
        }
        Map<Object, DynamicObject> initCollection
                = BusinessDataServiceHelper.loadFromCache(initPks.toArray(), "im_warehousesetup");
        return initCollection;
    }

    /**
     * @Description: 批量处理初始化
     */
    private void processInit(String execId, Map<Object, DynamicObject> initCollection) {
        // Warehouse ids are grouped by org id, so the rows (org 1, wh 10), (org 1, wh 11) and (org
        // 2, wh 20) become {1:[10,11], 2:[20]}; rows lacking an org or a warehouse are dropped.
        if (initCollection.isEmpty()) {
            return;
        }
        Map<String, List<String>> orgToWhsMapping = new HashMap<>(initCollection.size());
        for (Map.Entry<Object, DynamicObject> entry : initCollection.entrySet()) {
            DynamicObject initObj = entry.getValue();
            Object org = initObj.get("org");
            Object warehouse = initObj.get("warehouse");
            if (org == null || warehouse == null) {
                continue;
            }
            String orgId = ((DynamicObject) org).getString("id");
            String warehouseId = ((DynamicObject) warehouse).getString("id");
            //根据库存组织分组
            List<String> warehouseIds =
                    orgToWhsMapping.computeIfAbsent(orgId, k -> new ArrayList<>());
            warehouseIds.add(warehouseId);
        }
        JSONArray result = InitExecHelper.batchInitExecute(orgToWhsMapping, execId, "2");
        // An empty result shows no notification and does not refresh the list.
        if (result.size() == 0) {
            return;
        }
        JSONObject[] jsonObjects = (JSONObject[]) result.toArray(new JSONObject[0]);
        StringBuilder msg = new StringBuilder();
        for (JSONObject jsonObject : jsonObjects) {
            if (!jsonObject.getBoolean("isSuccess")) {
                String initError = ResManager.loadKDString("存在未审核的初始库存单。", "FinishInitListPlugin_5", "scmc-im-formplugin");
                String errStr = jsonObject.getString("errorMessage");
                // A message about unaudited initial stock bills is replaced by one that names the
                // warehouse from the same result entry.
                if (errStr.contains(initError)) {
                    Object warehouseName = jsonObject.get("warehousename");
                    errStr = String.format(ResManager.loadKDString("操作失败，仓库[%s]存在未审核的初始库存单。", "FinishInitListPlugin_6", "scmc-im-formplugin"), warehouseName);
                }
                // Keeps only the text after the last ASCII comma, so "a,b,c" gives "c"; with no
                // comma lastIndexOf returns -1 and the whole string is kept.
                msg.append(errStr.substring(errStr.lastIndexOf(",") + 1));
                msg.append("\n");
            }
        }
        // The success notice is shown only when no entry reported isSuccess false; the wording
        // follows execId.
        if (msg.length() == 0) {
            if ("init".equals(execId)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("结束初始化成功。", "InitExecPlugin_1", "scmc-im-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("反初始化成功。", "InitExecPlugin_3", "scmc-im-formplugin"));
            }
        } else {
            this.getView().showErrorNotification(msg.toString());
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * @Description: 显示表单
     */
    private void showInitForm(String execId) {
        FormShowParameter parameter = new FormShowParameter();
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow initInfo = list.getCurrentSelectedRowInfo();

        // whid stays 0 when there is no current row, and the form then receives whId 0.
        long orgId = 0, whid = 0;
        if (initInfo != null) {
            orgId = initInfo.getMainOrgId();
            // The cast assumes the list's primary key is a Long.
            long initId = (Long) initInfo.getPrimaryKeyValue();
            DynamicObject initObj =
                    BusinessDataServiceHelper.loadSingle(initId, "im_warehousesetup");
            whid = initObj.getDynamicObject("warehouse").getLong("id");
            if (execId.equals("uninit")) {
                parameter.setCaption(ResManager.loadKDString("反初始化（组织）", "FinishInitListPlugin_0", "scmc-im-formplugin"));
            } else {
                parameter.setCaption(ResManager.loadKDString("结束初始化（组织）", "FinishInitListPlugin_1", "scmc-im-formplugin"));
            }
        } else {
            if (this.getPageCache().get("org.id") != null) {
                // The cached value is parsed as a JSON string, then as a long; with nothing
                // cached, the app's default inventory org is used instead.
                String orgIdStr = (String) SerializationUtils.fromJsonString(this.getPageCache().get("org.id"), String.class);
                orgId = Long.parseLong(orgIdStr);
            } else {
                DynamicObject orgObj = NewInvOrgHelper.getDefaultInvOrg(
                        "im_warehousesetup",
                        this.getView().getFormShowParameter().getAppId()
                );
                orgId = orgObj.getLong("id");
            }

            if (execId.equals("uninit")) {
                parameter.setCaption(ResManager.loadKDString("反初始化（组织）", "FinishInitListPlugin_0", "scmc-im-formplugin"));
            } else {
                parameter.setCaption(ResManager.loadKDString("结束初始化（组织）", "FinishInitListPlugin_1", "scmc-im-formplugin"));
            }
        }
        parameter.setFormId("im_init_exe");
        parameter.setCustomParam("orgId", orgId);
        parameter.setCustomParam("execId", execId);
        parameter.setCustomParam("whId", whid);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is "refreshlist", but closedCallBack refreshes on any close without
        // checking it.
        parameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));

        this.getView().showForm(parameter);
    }

    /**
     * Returns false for an empty selection, then checks each distinct organization of the selected
     * records against the finish or reverse permission item for im_init_exe.
     */
    private boolean checkFinishInitPerm(String execId, Map<Object, DynamicObject> selectedInitRows) {
        if (selectedInitRows.size() == 0) {
            return false;
        }
        Set<DynamicObject> orgSet = new HashSet<>(selectedInitRows.size());
        for (Map.Entry<Object, DynamicObject> initEntry : selectedInitRows.entrySet()) {
            DynamicObject initEntity = initEntry.getValue();
            Object org = initEntity.get("org");
            if (org == null) {
                continue;
            }
            orgSet.add((DynamicObject) org);
        }
        //1表示有权限
        int permission = 0;
        // The user id is parsed to a long for each check, so a non-numeric id throws
        // NumberFormatException.
        String userId = RequestContext.get().getUserId();
        //结束初始化
        String initPermissinId = "4730fc9f000005ae";
        //反初始化
        String unInitPermissinId = "4730fc9f000006ae";
        String appId = this.getView().getFormShowParameter().getAppId();
        // The log entry is prepared once and saved only when a permission is denied.
        AppLogInfo appLogInfo = InitExecHelper.getAppLogInfo(execId);
        for (DynamicObject org : orgSet) {
            //校验当前用户在各组织下的结束初始化/反初始化权限
            if ("init".equals(execId) || "batchinit".equals(execId)) {
                permission = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG"
                        , org.getLong("id"), appId, "im_init_exe", initPermissinId);
                // A result other than 1 means no permission. The first organization that fails
                // logs and shows the message and returns false, so the remaining organizations are
                // not checked.
                if (permission != 1) {
                    String msg = String.format(ResManager.loadKDString("当前用户未授权组织【%s】下结束初始化的权限，请联系系统管理员进行授权。", "FinishInitListPlugin_7", "scmc-im-formplugin"), org.getLocaleString("name"));
                    InitExecHelper.saveApplogInfo(appLogInfo, msg);
                    this.getView().showErrorNotification(msg);
                    return false;
                }
            } else {
                permission = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG"
                        , org.getLong("id"), appId, "im_init_exe", unInitPermissinId);
                if (permission != 1) {
                    String msg = String.format(ResManager.loadKDString("当前用户未授权组织【%s】下反初始化的权限，请联系系统管理员进行授权。", "FinishInitListPlugin_8", "scmc-im-formplugin"), org.getLocaleString("name"));
                    InitExecHelper.saveApplogInfo(appLogInfo, msg);
                    this.getView().showErrorNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }
}
