/*
 * Drives an inventory closing screen that lists organization and warehouse pairs in the billentry
 * grid and closes or reopens the selected rows. loadCloseAcctData fills the grid from a filter
 * that combines the header pickers with the user's permitted, initialized orgs. A close first
 * validates the rows' dates and may ask for confirmation. It then either runs a handler inside a
 * new transaction under distributed locks, or opens the im_account_closing form, whose returned
 * per-row values closedCallBack writes back. Before each close the four check checkboxes are
 * copied into the shared checkMap, and failure details kept in hidden tag columns appear in a side
 * panel through the fail-reason hyperlink.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.errorcode.InvHomePageErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 结账
 */
public class CloseAccountPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Snapshot of the four closing-check checkboxes (checkboxsave, checkboxsubmit, checkomctoap,
     * checksettlestatus), refreshed from the model just before each synchronous or asynchronous
     * close. It is passed to the handler or to the progress form, so a later checkbox change only
     * affects the next close.
     */
    private HashMap<String, Boolean> checkMap = new HashMap<>(4);

    /**
     * Primary keys of the loaded org and warehouse rows. loadCloseAcctData replaces it with a new
     * list holding one key per grid row. execAsyncCloseOrUnClose adds the current entry keys to it
     * and hands it to the progress form as "pks".
     */
    private List<Object> pks = new ArrayList<>(128);

    // =========================== 系统方法开始 ===========================

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid is filled as soon as the form's data is bound, using the default header filter,
        // so the user sees every permitted pair without pressing query.
        loadCloseAcctData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // The change flag comes from DataChangeHelper. Only an explicit false suppresses handling
        // here; a null flag means the change is handled as usual.
        Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }
        switch (propName) {
            case "orgf":
                // The warehouse picker's choices depend on the selected orgs (see
                // beforeWarehouse), so any org change clears the warehouse selection to avoid
                // keeping warehouses outside the new org scope.
                getModel().setValue("warehousef", null);
                break;
            default:
                break;
        }
    }
    // =========================== 系统方法结束 ===========================

    // =========================== 事件注册方法开始 ===========================
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Query and fill buttons are plain controls and the toolbar items arrive through
        // itemClick. The org and warehouse pickers get F7 listeners so beforeF7Select can narrow
        // their lists, and the grid's hyperlink listener drives linkReason.
        this.addClickListeners("querybtn");
        this.addClickListeners("fillbatch");
        this.addItemClickListeners("toolbarap");
        FormUtils.addF7Listener(this, "orgf", "warehousef");
        ((EntryGrid) this.getControl("billentry")).addHyperClickListener(this);
    }
    // =========================== 事件注册方法结束 ===========================

    // =========================== 界面事件方法开始 ===========================
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "querybtn":
                // Reloads the grid from the current header filter; this discards any results or
                // edited dates already shown in the rows.
                loadCloseAcctData();
                break;
            case "fillbatch":
                batchFill();
                break;
            default:
                break;
        }
    }

    // =========================== 页面事件方法结束 ===========================

    // =========================== 按钮事件方法开始 ===========================

    /**
     * 批量填充
     */
    private void batchFill() {
        IFormView view = getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) getView().getControl("billentry");
        // Exactly one row must be selected; zero or several rows only shows a tip and changes
        // nothing.
        int[] rows = entryGrid.getSelectRows();
        if (rows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据填充", "CloseAccountPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }
        Object selValue = model.getValue("closedate", rows[0]);
        int rowCount = model.getEntryRowCount("billentry");
        // Copies the selected row's closing date downward only. For example, with five rows and
        // row index 2 selected, rows 3 and 4 get its date while rows 0 to 2 stay as they are.
        for (int i = rows[0] + 1; i < rowCount; i++) {
            model.setValue("closedate", selValue, i);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        int[] selectRows = ((EntryGrid) this.getControl("billentry")).getSelectRows();
        String itemKey = evt.getItemKey();
        DynamicObjectCollection dataEntity = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        switch (itemKey) {
            case "refreshbtn":
                loadCloseAcctData();
                break;
            case "closeaccountbtn":
                // The checkbox values are captured at click time into checkMap, which the
                // synchronous close handler then receives. Reopening passes null instead, because
                // the checks apply only to closing.
                checkMap.put("checkboxsave", (Boolean) getModel().getValue("checkboxsave"));
                checkMap.put("checkboxsubmit", (Boolean) getModel().getValue("checkboxsubmit"));
                checkMap.put("checkomctoap", (Boolean) getModel().getValue("checkomctoap"));
                checkMap.put("checksettlestatus", (Boolean) getModel().getValue("checksettlestatus"));
                this.execCloseAcctOp(dataEntity, selectRows, itemKey, new CloseAcctHandler(this), checkMap);
                break;
            case "uncloseaccountbtn":
                this.execCloseAcctOp(dataEntity, selectRows, itemKey, new UnCloseAcctHandler(this), null);
                break;
            case "fillbatchbtn":
                batchFill();
                break;
            case "configbtn":
                this.clickCloseAcctConfig();
                break;
            case "asynccloseaccountbtn":
            case "asyncuncloseaccountbtn":
                // Both asynchronous buttons share one entry point; execAsyncCloseAcctOp tells them
                // apart by itemKey and validates dates only for closing.
                execAsyncCloseAcctOp(dataEntity, selectRows, itemKey);
                break;
            default:
                break;
        }
    }

    /**
     * 结账/反结账（异步）
     * 
     * @param dataEntity
     * @param selectRows
     * @param itemKey
     */
    protected void execAsyncCloseAcctOp(DynamicObjectCollection dataEntity, int[] selectRows, String itemKey) {
        // Stops silently when the passed entry collection is empty while the model still has rows,
        // so the collection and the model's grid disagree.
        if (dataEntity.isEmpty() && !getModel().getEntryEntity("billentry").isEmpty()) {
            return;
        }
        if (selectRows.length == 0) {
            getView().showMessage(new InvHomePageErrorCode().getDATA_SELECT().getMessage());
            return;
        }
        // 校验成功的行
        List<Integer> successRows = new ArrayList<>(16);
        // 同一天结账或反结账的行
        List<Integer> dateEqualLastDateRows = new ArrayList<>(16);
        // 校验失败的行
        List<Integer> checkDateFailRows = new ArrayList<>(16);
        if ("asynccloseaccountbtn".equals(itemKey)) {
            // checkCloseDate fills the three lists as out-parameters for the selected rows. Rows
            // that fail get their message written into the grid with result B, and a single
            // failing row aborts the whole operation.
            Map<Integer, String> closeDateCheckInfo = CloseAcctHelper.checkCloseDate(dataEntity, selectRows, successRows, dateEqualLastDateRows, checkDateFailRows);
            showCloseDateCheckInfo(EnumBillStatus.B.toString(), closeDateCheckInfo);
            if (!checkDateFailRows.isEmpty()) {
                return;
            }
            // A non-blank message from the month check means the user must confirm before
            // proceeding. The row lists are serialized into the dialog's custom value so
            // confirmCallBack can resume with the same rows after a Yes.
            String execInfo = CloseAcctHelper.checkCloseDateMonth(dataEntity, selectRows);
            if (StringUtils.isNotBlank(execInfo)) {
                Map<Object, Object> confirmInfo = new HashMap<>(4);
                confirmInfo.put("selectRows", selectRows);
                confirmInfo.put("itemKey", itemKey);
                confirmInfo.put("successRows", successRows);
                confirmInfo.put("dateEqualLastDateRows", dateEqualLastDateRows);
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("asyncCloseAccount", this);
                getView().showConfirm(execInfo, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
            } else {
                execAsyncCloseOrUnClose(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey);
            }
        } else {
            // Reopening skips all date checks, so successRows and dateEqualLastDateRows are passed
            // to the progress form empty.
            execAsyncCloseOrUnClose(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey);
        }

    }

    /**
     * 执行异步结账/反结账
     * 
     * @param dataEntity
     * @param selectRows
     * @param successRows
     * @param dateEqualLastDateRows
     * @param itemKey
     */
    private void execAsyncCloseOrUnClose(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows, List<Integer> dateEqualLastDateRows, String itemKey) {
        // 保存选择行：key=行号，value=结账日期
        Map<Integer, Object> rowIdxToDate = new HashMap<>(selectRows.length * 2);
        // 清空本次选择行原来的结账结果
        for (int rowIndex : selectRows) {
            // Previous result and failure text are cleared first, so rows the progress form does
            // not report on are left blank instead of showing stale outcomes.
            getModel().setValue("failreason", null, rowIndex);
            getModel().setValue("result", null, rowIndex);
            Object closeDate = getModel().getValue("closedate", rowIndex);
            // Each selected row's closing date is captured now, keyed by row index, so the
            // progress form works with the dates as they were when the operation started.
            rowIdxToDate.put(rowIndex, closeDate);
        }
        FormShowParameter showParameter = new FormShowParameter();
        // 结账
        if ("asynccloseaccountbtn".equals(itemKey)) {
            // The checks are refreshed from the checkboxes here because the asynchronous confirm
            // path does not carry checkMap through the dialog.
            checkMap.put("checkboxsave", (Boolean) getModel().getValue("checkboxsave"));
            checkMap.put("checkboxsubmit", (Boolean) getModel().getValue("checkboxsubmit"));
            checkMap.put("checkomctoap", (Boolean) getModel().getValue("checkomctoap"));
            checkMap.put("checksettlestatus", (Boolean) getModel().getValue("checksettlestatus"));
            // The callback id tells closedCallBack which operation finished; both ids are handled
            // the same way, by writing the returned per-row values into the grid.
            showParameter.setCloseCallBack(new CloseCallBack(this, "closingaccount"));
        } else { // 反结账
            showParameter.setCloseCallBack(new CloseCallBack(this, "unclosingaccount"));
        }
        showParameter.setFormId("im_account_closing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        params.put("entryKey", "billentry");
        // 传递选择行
        params.put("selectRows", selectRows);
        // 传递操作类型 结账/反结账
        params.put("itemKey", itemKey);
        // 传递结账配置
        params.put("checkMap", checkMap);
        // 传递操作总行数
        params.put("totalRows", selectRows.length);
        params.put("rowIdxToDate", rowIdxToDate);
        // 校验成功的行
        params.put("successRows", successRows);
        params.put("dateEqualLastDateRows", dateEqualLastDateRows);
        // The current request id is passed along with the rows, the operation key, the checks and
        // the dates so the modal form has the full context of this request.
        String requestId = RequestContext.get().getRequestId();
        params.put("requestId", requestId);
        // 传递所有仓库
        for (DynamicObject dynamicObject : dataEntity) {
            // Every entry's primary key is added, not only the selected rows, so the form receives
            // the keys of all warehouses in the grid.
            pks.add(dynamicObject.getPkValue());
        }
        params.put("pks", pks);
        showParameter.setCustomParams(params);
        getView().showForm(showParameter);
    }
    // =========================== 按钮事件方法结束 ===========================

    // =========================== 界面数据事件方法开始 ===========================
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        switch (e.getProperty().getName()) {
            case "orgf":
                // Org choices are limited by id to orgs the user has permission for and that are
                // initialized, using the same rule as the default grid filter.
                setF7IdFilter(e, geAllPermOrgsFilter("id"));
                break;
            case "warehousef":
                beforeWarehouse(e);
                break;
            default:
                break;
        }
    }

    /**
     * 点击结账配置按钮
     */
    private void clickCloseAcctConfig() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Map<String, Object> paramMap = new HashMap<>(4);
        // The current checkbox values go to the configuration dialog as its starting state.
        // closeCallAccountConfig writes the returned values back when the dialog closes with data.
        Object checkSave = model.getValue("checkboxsave");
        Object checkSubmit = model.getValue("checkboxsubmit");
        Object checkAp = model.getValue("checkomctoap");
        Object checkSettle = model.getValue("checksettlestatus");
        paramMap.put("checkboxsave", checkSave);
        paramMap.put("checkboxsubmit", checkSubmit);
        paramMap.put("checkomctoap", checkAp);
        paramMap.put("checksettlestatus", checkSettle);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("im_closeaccount_config");
        showParameter.getCustomParams().put("configparam", paramMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeaccountconfigcb"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    // =========================== 界面数据事件方法结束 ===========================
    // =========================== 页面返回方法开始 ===========================
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A dialog closed without return data, such as a cancelled one, changes nothing.
        if (actionId == null || returnData == null) {
            return;
        }
        if ("closeaccountconfigcb".equals(actionId)) {
            closeCallAccountConfig(returnData);
        }
        // 结账/反结账展示结账结果
        if ("closingaccount".equals(actionId) || "unclosingaccount".equals(actionId)) {
            Map<String, Object> paramMap = (Map<String, Object>) returnData;
            // The returned map is keyed by row index, which can arrive as a string or a number and
            // is parsed through toString. Each value maps field names to new values. For example,
            // an entry "3" whose map holds result and failreason sets those two fields on grid row
            // 3.
            HashMap data = (HashMap) paramMap.get("returndata");
            if (data == null) {
                return;
            }
            IDataModel model = this.getView().getModel();
            for (Object entry : data.entrySet()) {
                if (entry == null) {
                    continue;
                }
                Map.Entry mapEntry = (Map.Entry) entry;
                Object index = mapEntry.getKey();
                LinkedHashMap<String, Object> value = (LinkedHashMap<String, Object>) mapEntry.getValue();
                for (Object subEntry : value.entrySet()) {
                    Map.Entry subMapEntry = (Map.Entry) subEntry;
                    Object key = subMapEntry.getKey();
                    Object subValue = subMapEntry.getValue();
                    model.setValue((String) key, subValue, Integer.parseInt(index.toString()));
                }
            }
        }

    }
    // =========================== 页面返回方法结束 ===========================

    // =========================== 自定义方法开始 ===========================

    /**
     * 页面返回方法
     * 
     * @param returnData
     */
    private void closeCallAccountConfig(Object returnData) {
        Map<String, Object> paramMap = (Map<String, Object>) returnData;
        // All four checks are copied back as returned; a key absent from the dialog's result sets
        // that checkbox to null.
        this.getModel().setValue("checkboxsave", paramMap.get("checkboxsave"));
        this.getModel().setValue("checkboxsubmit", paramMap.get("checkboxsubmit"));
        this.getModel().setValue("checkomctoap", paramMap.get("checkomctoap"));
        this.getModel().setValue("checksettlestatus", paramMap.get("checksettlestatus"));
    }

    /**
     * beforeF7Select事件仓库
     * 
     * @param e
     */
    private void beforeWarehouse(BeforeF7SelectEvent e) {
        // The org picker's selected master ids scope the warehouse isolation filter for this form
        // and app.
        List<Long> orgIds = getCheckedIds("orgf");
        String entityName = this.getModel().getDataEntityType().getName();
        QFilter qFilter = WareHouseIsolateHelper.getCAWHIsolateQFilter(getView().getFormShowParameter().getAppId(), orgIds, entityName, "warehouse");
        // 得到组织和对应仓库范围数据
        Map<Object, DynamicObject> orgWarehouseMap = CloseAcctHelper.getInitWarehouses(qFilter);
        List<Long> warehouseIds = new ArrayList<>(orgWarehouseMap.size());
        Set<Map.Entry<Object, DynamicObject>> entries = orgWarehouseMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            // Warehouse master ids, not row ids, are collected, so the picker is filtered on
            // masterid. If no org-warehouse pairs match, the list is empty and the picker's filter
            // matches nothing.
            warehouseIds.add(Long.parseLong(entry.getValue().getDynamicObject("warehouse").get("masterid").toString()));
        }
        QFilter qFilter1 = new QFilter("masterid", QCP.in, warehouseIds);
        setF7IdFilter(e, qFilter1);
    }

    /**
     * 获取勾选的id
     * 
     * @param fieldKey 字段Key
     * @return id集合
     */
    private List<Long> getCheckedIds(String fieldKey) {
        // The field is a multi-select base-data value; each item's fbasedataid object supplies the
        // master id, parsed as a long. An empty selection yields an empty list, which callers read
        // as no restriction.
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue(fieldKey);
        List<Long> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(Long.parseLong(org.getDynamicObject("fbasedataid").getString("masterid")));
        }
        return orgIds;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the fail-reason column opens the detail panel; hyperlinks in other columns are
        // ignored.
        if ("failreason".equals(fieldName)) {
            linkReason(evt);
        }
    }

    /**
     * 链接原因
     * 
     * @param evt
     */
    private void linkReason(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        DynamicObject org = (DynamicObject) getModel().getValue("org", rowIndex);
        DynamicObject wareHouse = (DynamicObject) getModel().getValue("warehouse", rowIndex);
        String failReason = (String) getModel().getValue("failreason", rowIndex);
        String unAuditBillInfo = (String) getModel().getValue("unauditbill_tag", rowIndex);
        String unOmcBillInfo = (String) getModel().getValue("unomcbill_tag", rowIndex);
        String unSettleBillInfo = (String) getModel().getValue("unsettlebill_tag", rowIndex);

        // Details are shown only for rows with both org and warehouse set and a non-blank failure
        // reason, so clicking an empty reason cell does nothing.
        if (org != null && wareHouse != null && !StringUtils.isBlank(failReason)) {
            String orgName = org.getLocaleString("name").getLocaleValue();
            String warehouseName = wareHouse.getLocaleString("name").getLocaleValue();
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            Map<String, Object> reasonMap = new HashMap<>(6);
            reasonMap.put("orgName", orgName);
            reasonMap.put("warehouseName", warehouseName);
            reasonMap.put("failreason", failReason);
            reasonMap.put("unAuditBillInfo", unAuditBillInfo);
            reasonMap.put("unOmcBillInfo", unOmcBillInfo);
            reasonMap.put("unSettleBillInfo", unSettleBillInfo);
            // The reason details, including the three JSON tag columns written by showFailReason,
            // are stored in client local storage under reasonMap before the side panel registered
            // in afterCreateNewData is opened.
            proxy.setClientLocalStorage("reasonMap", SerializationUtils.toJsonString(reasonMap));
            showSlideBill(proxy);
        }
    }

    protected void setF7IdFilter(BeforeF7SelectEvent e, QFilter filter) {
        // The cast assumes both pickers open list forms. A null filter leaves the list as it is;
        // otherwise the given filter is set as the list filter.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (!CommonUtils.isNull(filter)) {
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 结账/反结账：结账时先校验结账日期，跨月时弹框确认后再执行
     */
    protected void execCloseAcctOp(DynamicObjectCollection dataEntity, int[] selectRows, String itemKey, ICloseAcctHandler handler, Map<String, Boolean> checkMap) {
        // Same flow as execAsyncCloseAcctOp but synchronous: the close runs inside this request
        // through the handler, and checkMap travels with the confirm data because the handler
        // needs it after the dialog.
        if (dataEntity.isEmpty() && !getModel().getEntryEntity("billentry").isEmpty()) {
            return;
        }
        // 未选中数据
        if (selectRows.length == 0) {
            getView().showMessage(new InvHomePageErrorCode().getDATA_SELECT().getMessage());
            return;
        }
        // 校验成功的行
        List<Integer> successRows = new ArrayList<>(16);
        // 同一天结账或反结账的行
        List<Integer> dateEqualLastDateRows = new ArrayList<>(16);
        // 校验失败的行
        List<Integer> checkDateFailRows = new ArrayList<>(16);
        if ("closeaccountbtn".equals(itemKey)) {
            // The validation fills successRows, dateEqualLastDateRows and checkDateFailRows. The
            // handler later receives the first two, so for a close it only sees rows that passed
            // the date check.
            Map<Integer, String> closeDateCheckInfo = CloseAcctHelper.checkCloseDate(dataEntity, selectRows, successRows, dateEqualLastDateRows, checkDateFailRows);
            showCloseDateCheckInfo(EnumBillStatus.B.toString(), closeDateCheckInfo);
            if (!checkDateFailRows.isEmpty()) {
                return;
            }
            String execInfo = CloseAcctHelper.checkCloseDateMonth(dataEntity, selectRows);
            if (StringUtils.isNotBlank(execInfo)) {
                Map<Object, Object> confirmInfo = new HashMap<>(4);
                confirmInfo.put("selectRows", selectRows);
                confirmInfo.put("itemKey", itemKey);
                confirmInfo.put("checkMap", checkMap);
                confirmInfo.put("successRows", successRows);
                confirmInfo.put("dateEqualLastDateRows", dateEqualLastDateRows);
                // The callback id syncCloseAccount routes a Yes in confirmCallBack back to
                // execCloseOrUnCloseAcct with a fresh CloseAcctHandler, since a handler object
                // cannot pass through the JSON custom value.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("syncCloseAccount", this);
                getView().showConfirm(execInfo, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
            } else {
                execCloseOrUnCloseAcct(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey, handler, checkMap);
            }
        } else if ("uncloseaccountbtn".equals(itemKey)) {
            // Any other itemKey does nothing here; only closeaccountbtn and uncloseaccountbtn
            // reach the handler.
            execCloseOrUnCloseAcct(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey, handler, checkMap);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        String customVaule = event.getCustomVaule();
        // Dialogs opened without custom data carry no rows to resume, so they are ignored.
        if (callBackId == null || customVaule == null) {
            return;
        }
        DynamicObjectCollection dataEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        Map<Object, Object> confirmInfo = (Map<Object, Object>) SerializationUtils.fromJsonString(customVaule, Map.class);
        List<Integer> rows = (List<Integer>) confirmInfo.get("selectRows");
        List<Integer> successRows = (List<Integer>) confirmInfo.get("successRows");
        List<Integer> dateEqualLastDateRows = (List<Integer>) confirmInfo.get("dateEqualLastDateRows");
        // The JSON round trip turns the original int array into a list, so it is converted back to
        // int[] for the shared execution methods.
        int[] selectRows = Arrays.stream(rows.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();
        String itemKey = (String) confirmInfo.get("itemKey");
        // Only a Yes resumes the operation; Cancel or closing the dialog leaves the rows with the
        // date-check messages already written.
        if ("syncCloseAccount".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            Map<String, Boolean> checkMap = (Map<String, Boolean>) confirmInfo.get("checkMap");
            CloseAcctHandler closeAcctHandler = new CloseAcctHandler(this);
            execCloseOrUnCloseAcct(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey, closeAcctHandler, checkMap);
        } else if ("asyncCloseAccount".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            execAsyncCloseOrUnClose(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey);
        }
    }

    /**
     * 获取当前操作入参的锁
     * 
     * @param dataEntity 总数据
     * @param selectRows 选择行数据
     * @return 是否允许操作及对应的锁
     */
    protected Map<Boolean, List<DLock>> getLocks(DynamicObjectCollection dataEntity, int[] selectRows) {
        Map<Boolean, List<DLock>> result = new HashMap<>();
        List<DLock> locks = new ArrayList<>();
        // isAllowOp fills the locks list as an out-parameter and returns a map whose first key
        // tells whether the operation may proceed. When it may not, the value under false is shown
        // as the reason.
        Map<Boolean, String> allowOp = CloseAcctHelper.isAllowOp(dataEntity, selectRows, locks);
        // 不允许操作时提示原因
        Boolean allow = allowOp.keySet().toArray(new Boolean[0])[0];
        if (!allow) {
            getView().showMessage(allowOp.get(false));
        }
        // The result holds a single entry: the permission flag mapped to whatever locks were
        // acquired, so the caller can release them in either case.
        result.put(allow, locks);
        return result;
    }

    /**
     * 结账/反结账
     * 
     * @param dataEntity
     * @param selectRows
     * @param successRows
     * @param dateEqualLastDateRows
     * @param itemKey
     * @param closeAcctHandler
     * @param checkMap
     */
    protected void execCloseOrUnCloseAcct(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows, List<Integer> dateEqualLastDateRows, String itemKey,
            ICloseAcctHandler closeAcctHandler, Map<String, Boolean> checkMap) {
        // A new transaction named after the operation key, for example scm/im/closeaccountbtn,
        // keeps the closing writes apart from any surrounding transaction. The try-with-resources
        // block closes the handle when the method ends.
        try (TXHandle h = TX.requiresNew(String.format("scm/im/%s", itemKey))) {
            // 更新数据，执行结帐或反结帐
            Map<Boolean, List<DLock>> locksMap = getLocks(dataEntity, selectRows);
            Boolean allLocks = locksMap.keySet().toArray(new Boolean[0])[0];
            List<DLock> locks = locksMap.get(allLocks);
            // When the operation is refused, any locks already taken are still released before
            // returning, because getLocks hands back whatever isAllowOp acquired.
            if (!allLocks) {
                unLocks(locks);
                return;
            }
            try {
                closeAcctHandler.handle(dataEntity, selectRows, successRows, dateEqualLastDateRows, checkMap);
            } catch (Exception ex) {
                // A handler failure marks the transaction for rollback before the exception is
                // rethrown, so no partial close is committed; the finally block releases the locks
                // on success and failure alike.
                h.markRollback();
                throw ex;
            } finally {
                unLocks(locks);
            }
        }
    }

    /**
     * 执行反结账之后，更新数据
     * 
     * @param successRows
     * @param lastCloseDateMap
     */
    protected void updateDataAfterUnClose(List<Integer> successRows, Map<String, DynamicObject> lastCloseDateMap) {
        for (Integer item : successRows) {
            DynamicObject orgDyc = (DynamicObject) getModel().getValue("org", item);
            DynamicObject warehouseDyc = (DynamicObject) getModel().getValue("warehouse", item);
            // The lookup key is the org primary key, a comma and the warehouse primary key, for
            // example "100,200". It matches the keys loadCloseAcctData uses for the same map type.
            String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
            DynamicObject record = lastCloseDateMap.get(closeDateKey);
            getModel().setValue("failreason", null, item);
            getModel().setValue("unauditbill_tag", null, item);
            getModel().setValue("unomcbill_tag", null, item);
            getModel().setValue("unsettlebill_tag", null, item);
            // After reopening, the last close date becomes the record found in lastCloseDateMap,
            // or null when there is none, and the proposed closing date is reset to today.
            getModel().setValue("lastclosedate", CommonUtils.isNull(record) ? null : record.getDate("closedate"), item);
            getModel().setValue("closedate", TimeServiceHelper.today(), item);
            // Result markers: A means closed, C means reopened, and B, set by the failure paths,
            // means failed.
            getModel().setValue("result", EnumBillStatus.C, item);
        }
    }

    /**
     * 执行结账之后，更新数据
     * 
     * @param successRows
     */
    protected void updateDataAfterClose(List<Integer> successRows) {
        for (Integer rowIndex : successRows) {
            getModel().setValue("failreason", null, rowIndex);
            getModel().setValue("unauditbill_tag", null, rowIndex);
            getModel().setValue("unomcbill_tag", null, rowIndex);
            getModel().setValue("unsettlebill_tag", null, rowIndex);
            getModel().setValue("result", EnumBillStatus.A, rowIndex);
            // The date just used for closing becomes the row's last close date, so a reload or
            // next close starts from it.
            getModel().setValue("lastclosedate", getModel().getValue("closedate", rowIndex), rowIndex);
        }
    }

    /**
     * 解锁
     * 
     * @param locks
     */
    protected void unLocks(List<DLock> locks) {
        // Each lock in the list is released in order; an empty list does nothing.
        for (DLock item : locks) {
            item.unlock();
        }
    }

    /**
     * 加载结账数据
     */
    protected void loadCloseAcctData() {
        // 重新查询所有数据
        QFilter headFilter = getHeadFilter();
        Map<Object, DynamicObject> orgWarehouseMap = CloseAcctHelper.getInitWarehouses(headFilter);
        DynamicObject[] orgWarehouses = orgWarehouseMap.values().toArray(new DynamicObject[0]);
        // The grid is emptied before the empty check, so a query with no matching pairs leaves an
        // empty grid instead of stale rows.
        getModel().deleteEntryData("billentry");
        if (CommonUtils.isNull(orgWarehouses)) {
            return;
        }
        // 数据量较大时分批查询上次结账日期
        int size = orgWarehouses.length;
        int MaxNum = 128;// 单个查询范围内最大值;
        Map<String, DynamicObject> closeDateMap = new HashMap<String, DynamicObject>(16);
        Set<DynamicObject> orgWareHouseSet = new HashSet<>(16);
        // Last close dates are fetched in chunks of 128 pairs. For 300 pairs getCloseDateMap runs
        // three times, with 128, 128 and 44 entries; under 128 pairs it runs once with the whole
        // array.
        if (size >= 128) {
            for (DynamicObject orgWarehouse : orgWarehouses) {
                orgWareHouseSet.add(orgWarehouse);
                if (orgWareHouseSet.size() == MaxNum) {
                    closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWareHouseSet.toArray(new DynamicObject[0])));
                    orgWareHouseSet.clear();
                }
            }
            if (!orgWareHouseSet.isEmpty()) {
                closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWareHouseSet.toArray(new DynamicObject[0])));
            }
        } else {
            closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWarehouses));
        }
        getModel().beginInit();
        // All rows are created in one call, and values are set between beginInit and endInit.
        // updateView then sends the billentry grid to the client.
        getModel().batchCreateNewEntryRow("billentry", orgWarehouses.length);
        pks = new ArrayList<>(128);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
        for (int i = 0; i < orgWarehouses.length; i++) {
            pks.add(orgWarehouses[i].getPkValue());
            DynamicObject orgDyc = (DynamicObject) orgWarehouses[i].getDynamicObject("org");
            DynamicObject warehouseDyc = (DynamicObject) orgWarehouses[i].getDynamicObject("warehouse");
            // Each entry row's id is set to the pair's primary key, so row order and ids line up
            // with pks and with orgWarehouses.
            entryEntity.get(i).set("id", orgWarehouses[i].getPkValue());
            getModel().setValue("org", orgDyc == null ? orgDyc : orgDyc.getPkValue(), i);
            getModel().setValue("warehouse", warehouseDyc == null ? warehouseDyc : warehouseDyc.getPkValue(), i);
            // A last close date is looked up only when both org and warehouse exist; otherwise the
            // field stays empty while the proposed date is still today.
            if (orgDyc != null && warehouseDyc != null) {
                String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
                DynamicObject record = closeDateMap.get(closeDateKey);
                getModel().setValue("lastclosedate", CommonUtils.isNull(record) ? null : record.getDate("closedate"), i);
            }
            getModel().setValue("closedate", TimeServiceHelper.today(), i);
        }
        getModel().endInit();
        IFormView view = this.getView();
        view.updateView("billentry");
        // 加载数据后，收起页面上部分
        Container queryFilterAp = this.getControl("queryfilterap");
        // Collapsing the query area after each load gives the grid more room; it happens on every
        // reload, including the one from afterBindData.
        queryFilterAp.setCollapse(true);
    }

    /**
     * 根据仓库和组织获取未处理单据
     * 
     * @param orgId
     * @param warehouseId
     * @param bills
     * @return
     */
    private DynamicObjectCollection getFailBillsByOrgAndWareHouse(Object orgId, Object warehouseId, DynamicObjectCollection bills) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Filters bills by comparing their org and warehouse values with equals, so the id types
        // must match those stored on the bills. The result is a new collection, and the input is
        // left unchanged.
        for (DynamicObject item : bills) {
            if (item.get("org").equals(orgId) && item.get("warehouse").equals(warehouseId)) {
                dynamicObjectCollection.add(item);
            }
        }
        return dynamicObjectCollection;
    }

    /**
     * 获取仓库的id合集
     * 
     * @param dyc
     * @return
     */
    protected List<Object> getWarehouseIds(List<DynamicObject> dyc) {
        List<Object> warehouseIds = new ArrayList<>();
        // Warehouses that are null are skipped; order follows the input list and duplicates are
        // kept.
        for (DynamicObject item : dyc) {
            DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
            if (!CommonUtils.isNull(warehouseDyc)) {
                warehouseIds.add(warehouseDyc.getPkValue());
            }
        }
        return warehouseIds;
    }

    /**
     * 校验结账日期
     * 
     * @param result 结果
     * @param execInfoMap 提示信息
     */
    protected void showCloseDateCheckInfo(String result, Map<Integer, String> execInfoMap) {
        // An empty message map means every checked row passed, so nothing in the grid changes.
        if (execInfoMap.keySet().isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, String> item : execInfoMap.entrySet()) {
            Integer rowIndex = item.getKey();
            // The three tag columns are cleared so the side panel does not show bill details from
            // an earlier check for a row that now failed on its date.
            getModel().setValue("unauditbill_tag", null, rowIndex);
            getModel().setValue("unomcbill_tag", null, rowIndex);
            getModel().setValue("unsettlebill_tag", null, rowIndex);
            getModel().setValue("failreason", item.getValue(), rowIndex);
            getModel().setValue("result", result, item.getKey());
        }
    }

    /**
     * 显示结账失败原因
     * 
     * @param unAuditCheckMsg
     * @param omcToAPCheckMsg
     * @param unSettleCheckMsg
     * @param failRows
     */
    protected void showFailReason(Map<String, Map<String, String>> unAuditCheckMsg, Map<String, Map<String, String>> omcToAPCheckMsg, Map<String, Map<String, String>> unSettleCheckMsg,
            List<Integer> failRows) {
        // Every failing row is marked with result B even when no check produced details for it; a
        // reason and tags are written only when at least one detail map is non-empty.
        for (Integer failRow : failRows) {
            DynamicObject org = (DynamicObject) getModel().getValue("org", failRow);
            DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse", failRow);
            if (org == null || warehouse == null) {
                continue;
            }
            Long orgId = org.getLong("id");
            Long warehouseId = warehouse.getLong("id");
            String orgWarehouseKey = CloseAcctHelper.getOrgWarehouseKey(orgId.toString(), warehouseId.toString());
            // Missing keys fall back to empty maps, so a row only flagged by one check still gets
            // valid JSON, namely an empty object, for the other two tag columns.
            Map<String, String> unAuditInfos = unAuditCheckMsg.getOrDefault(orgWarehouseKey, new HashMap<>());
            Map<String, String> omcApInfos = omcToAPCheckMsg.getOrDefault(orgWarehouseKey, new HashMap<>());
            Map<String, String> settleInfos = unSettleCheckMsg.getOrDefault(orgWarehouseKey, new HashMap<>());
            getModel().setValue("result", EnumBillStatus.B.toString(), failRow);
            if (CollectionUtils.isEmpty(unAuditInfos) && CollectionUtils.isEmpty(omcApInfos) && CollectionUtils.isEmpty(settleInfos)) {
                continue;
            }
            StringBuilder failReason = new StringBuilder();
            // Reasons are appended in a fixed order: unaudited bills, then bills not yet converted
            // to payables, then settlement issues.
            if (!CollectionUtils.isEmpty(unAuditInfos)) {
                failReason.append(CloseAccountConst.getSubmitOrSaveBill());
            }
            if (!CollectionUtils.isEmpty(omcApInfos)) {
                failReason.append(CloseAccountConst.getOmcBill());
            }
            if (!CollectionUtils.isEmpty(settleInfos)) {
                failReason.append(CloseAccountConst.getSettleBill());
            }
            // Removes the last semicolon of the appended reason texts so the joined reason does
            // not end with a separator; at least one appended text must contain ';'.
            failReason.deleteCharAt(failReason.lastIndexOf(";"));
            getModel().setValue("failreason", failReason, failRow);
            // The tag columns keep the per-check detail maps as JSON; linkReason passes them to
            // the side panel unchanged.
            getModel().setValue("unauditbill_tag", SerializationUtils.toJsonString(unAuditInfos), failRow);
            getModel().setValue("unomcbill_tag", SerializationUtils.toJsonString(omcApInfos), failRow);
            getModel().setValue("unsettlebill_tag", SerializationUtils.toJsonString(settleInfos), failRow);
        }
    }

    /**
     * 获取某个组织的仓库的所有问题单据
     * 
     * @param failInfosMap 检查结果
     * @param checkMsg 检查项
     * @param orgId 组织id
     * @param warehouseId 仓库id
     * @return 组织中仓库的所有问题单据
     */
    private Map<String, String> getFailBillsMapByOrgAndWarehouse(Map<String, DynamicObjectCollection> failInfosMap, String checkMsg, Long orgId, Long warehouseId) {
        // The result maps a localized message to the comma-joined bill numbers of one org and
        // warehouse, with one entry per source entity that has matching bills.
        Map<String, String> failBillsMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObjectCollection> map : failInfosMap.entrySet()) {
            DynamicObjectCollection failBills = getFailBillsByOrgAndWareHouse(orgId, warehouseId, map.getValue());
            if (failBills.isEmpty()) {
                continue;
            }
            String entityName = "";
            String tipMsg = "";
            switch (checkMsg) {
                case "checkboxsubmit":
                    entityName = map.getKey();
                    tipMsg = getBillStatus(failBills);
                    break;
                case "checkomctoap":
                    entityName = map.getKey();
                    tipMsg = CloseAccountConst.getNotConvertAp();
                    break;
                case "checksettlestatus":
                    String formMsg = map.getKey();
                    // For the settlement check the key holds the entity name and a result code
                    // joined by a comma, for example an entity name followed by ",nosettle". The
                    // code picks the message through getSettleMsg.
                    String[] splits = formMsg.split(",");
                    entityName = splits[0];
                    String resultMsg = splits[1];
                    tipMsg = getSettleMsg(resultMsg);
                    break;
                default:
                    break;
            }
            // The message text is treated as a format string; adding "#" and the entity name, then
            // formatting with the entity's display name, yields a distinct key per entity.
            tipMsg = tipMsg + "#" + entityName;
            String localEntityName = EntityMetadataCache.getDataEntityType(entityName).getDisplayName().getLocaleValue();
            Set<Object> numbers = new HashSet<>(16);
            for (DynamicObject failBill : failBills) {
                String billNo = failBill.getString("billno");
                // Bill numbers are gathered in a set, so duplicates collapse and the joined order
                // is not fixed.
                numbers.add(billNo);
            }
            String billNo = StringUtils.join(numbers.toArray(), ",");
            failBillsMap.put(String.format(tipMsg, localEntityName), billNo);
        }
        return failBillsMap;
    }

    /**
     * 未审核的单据明细
     * 
     * @param dynamicCollection 单据集合
     * @return 单据明细
     */
    private String getBillStatus(DynamicObjectCollection dynamicCollection) {
        String billHint = CloseAccountConst.getUNAUDITFORMAT();
        HashSet<String> billStatus = new HashSet<>();
        // Only the statuses present among the given bills decide the text: A and B together, only
        // A, only B, or the general unaudited format for any other mix, including an empty
        // collection.
        dynamicCollection.stream().forEach(oneBill -> billStatus.add((String) oneBill.get("billstatus")));
        if (CollectionUtils.isEmpty(billStatus)) {
            return billHint;
        }
        if (billStatus.contains(EnumBillStatus.A.toString()) && billStatus.contains(EnumBillStatus.B.toString())) {
            billHint = CloseAccountConst.getTEMPORARYANDSUBMITFORMAT();
        } else if (billStatus.contains(EnumBillStatus.A.toString())) {
            billHint = CloseAccountConst.getTEMPORARYSTORAGEFORMAT();
        } else if (billStatus.contains(EnumBillStatus.B.toString())) {
            billHint = CloseAccountConst.getSUBMITFORMAT();
        }
        return billHint;
    }

    /**
     * 勾稽详情
     * 
     * @param resultMSg 结果
     * @return 显示详情
     */
    private String getSettleMsg(String resultMSg) {
        String settleMsg = null;
        // Only the codes nosettle and settlefail have messages; any other code returns null.
        if ("nosettle".equals(resultMSg)) {
            settleMsg = CloseAccountConst.getNotSETTLE();
        } else if ("settlefail".equals(resultMSg)) {
            settleMsg = CloseAccountConst.getSETTLEFAILED();
        }
        return settleMsg;
    }

    /**
     * 单据头过滤
     * 
     * @return 范围过滤
     */
    protected QFilter getHeadFilter() {
        // The permission-based org filter is the starting point and is replaced when the user
        // picks orgs. Picked warehouses are then ANDed with whichever org filter is in place.
        QFilter orgWarehousef = geAllPermOrgsFilter("org");
        List<Long> orgIds = getCheckedIds("orgf");
        List<Long> warehouseIds = getCheckedIds("warehousef");
        String entityName = this.getModel().getDataEntityType().getName();
        QFilter qFilter = WareHouseIsolateHelper.getCAWHIsolateQFilter(getView().getFormShowParameter().getAppId(), orgIds, entityName, "warehouse");
        if (!orgIds.isEmpty()) {
            orgWarehousef = new QFilter("org", QCP.in, orgIds.toArray());
        }
        if (!warehouseIds.isEmpty()) {
            QFilter filter = new QFilter("warehouse", QCP.in, warehouseIds.toArray());
            orgWarehousef = orgWarehousef == null ? filter : orgWarehousef.and(filter);
        } else if (qFilter != null) {
            return qFilter;
        }
        return orgWarehousef;
    }

    protected QFilter geAllPermOrgsFilter(String field) {
        // The current user's permitted orgs are fetched for this form and app. Users with rights
        // to all orgs get the full set of initialized orgs.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String entityName = this.getModel().getDataEntityType().getName();
        String appId = this.getView().getFormShowParameter().getAppId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "05", appId, entityName, "47150e89000000ac");
        Set<Long> allInitOrgId = WarehouseHelper.getAllInitOrgId();
        if (allPermOrgs.hasAllOrgPerm()) {
            return new QFilter(field, QCP.in, allInitOrgId);
        }
        List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
        // Otherwise the permitted list is trimmed in place to initialized orgs. For example,
        // permitted {1, 2, 3} and initialized {2, 3, 4} give a filter on {2, 3}.
        hasPermOrgs.removeIf(next -> !allInitOrgId.contains(next));
        return new QFilter(field, QCP.in, hasPermOrgs);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化结账配置
        getModel().setValue("checkboxsubmit", true);
        getModel().setValue("checkboxsave", true);
        getModel().setValue("checkomctoap", true);
        getModel().setValue("checksettlestatus", true);
        // 设置侧边栏信息
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(2);
        // Registers im_closeaccount_reason as the right-side slide panel, placed 83 below the top;
        // showSlideBill later only sets it visible.
        param.put("formId", "im_closeaccount_reason");
        param.put("dc", "right");
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", 83);
        param.put("offsetInAllDC", offset);
        proxy.addAction("setSlideBillFormId", param);
    }

    /**
     * 显示侧边栏
     * 
     * @param proxy 视图
     */
    private void showSlideBill(IClientViewProxy proxy) {
        Map<String, Object> param = new HashMap<>(2);
        // Must name the same form id registered in afterCreateNewData; the panel reads the
        // reasonMap that linkReason stored just before.
        param.put("formId", "im_closeaccount_reason");
        param.put("show", Boolean.TRUE);
        proxy.addAction("showSlideBill", param);
    }
}
