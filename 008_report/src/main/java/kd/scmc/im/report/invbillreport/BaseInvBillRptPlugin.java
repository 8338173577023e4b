/*
 * Inventory bill report filter form: it checks bill permission before the form opens, fills
 * default filters when a new filter record is made, and passes F7 selection and field changes to
 * helper classes. It opens a modal multi-line popup for lot numbers and writes the result back in
 * closedCallBack. Before each query it works out which quantity columns to hide from the display
 * flags and copies drill-down parameters into the filter. Clicking a bill number loads the
 * matching bills and opens one bill or a list of them. click() and closedCallBack share the page
 * cache key "clickIndex", so the popup for an aux detail row returns to the row that opened it.
 */
package kd.scmc.im.report.invbillreport;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.AuxptyFilterHelper;
import kd.scmc.im.report.common.AnalyseReportConst;
import kd.scmc.im.report.common.ReportCommonFilterOrChangeOp;
import kd.scmc.im.report.helper.KeeperTypeViewHelper;
import kd.scmc.im.report.helper.OwnerTypeViewHelper;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 库存单据报表 report插件
 */
public class BaseInvBillRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // preOpenForm runs before a view exists, so the form id is read from the show parameter
        // carried by the event.
        ReportShowParameter showParameter = (ReportShowParameter)e.getSource();
        String formid = showParameter.getFormId();
        // The helper reports the result as a map keyed by Boolean; a FALSE key means access is
        // denied, and its value is the message shown.
        Map<Boolean, String> hasPermission = ReportCommonFilterOrChangeOp.checkBillPermission(showParameter, formid);
        if (hasPermission.containsKey(Boolean.FALSE)) {
            // Cancelling here stops the report from opening at all, so none of the later events
            // run.
            e.setCancel(Boolean.TRUE);
            e.setCancelMessage(hasPermission.get(Boolean.FALSE));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every listed basedata field sends its F7 selection to beforeF7Select below, which hands
        // it to a single delegate.
        FormUtils.addF7Listener(this, new String[]{"orghead", "accountownerfrom", "supplierownerfrom", "customerownerfrom", "ownerto", "accountkeeperfrom",
                "supplierkeeperfrom", "customerkeeperfrom", "keeperto", "biztypeto", "invschemeto", "materialgroupfrom", "materialgroupto", "materialnumberfrom",
                "materialnumberto", "warehousefrom", "warehouseto", "locationfrom", "locationto", "projectfrom", "projectto", "materialgroupstandard",
                "ivntypehead", "invstatushead", "biztypefrom", "biztypeto", "auxproperty", "auxdetailbd", "configuredcodeto", "tracknumberto"});
        // These two text fields are handled as clickable fields, and click() opens a popup for
        // each instead of taking typed input.
        this.addClickListeners(new String[]{"lotnumberfrom", "auxdetailbasebd"});
        ReportList reportlist = (ReportList)getView().getControl("REPORTLISTAP");
        // Hyperlink cells in the result grid are routed to hyperLinkClick.
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Raises the lot number field's max length to 1,000,000 characters because it holds the
        // comma-joined text returned from the multi-line popup.
        HashMap<String, Object> prop = new HashMap<String, Object>(1);
        HashMap<String, Integer> editor = new HashMap<String, Integer>(1);
        editor.put("maxlength", Integer.valueOf(1000000));
        prop.put("item", editor);
        this.getView().updateControlMetadata("lotnumberfrom", prop);
        // Enable states depend on the values just bound, so they are recomputed only after
        // super.afterBindData has filled the model.
        OwnerTypeViewHelper.setEnableUI(this.getModel(), this.getView());
        KeeperTypeViewHelper.setEnableUI(this.getModel(), this.getView());
        AuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Batch fill is turned off for auxproperty on every F7 select, whichever field raised the
        // event.
        BasedataEdit auxproperty = (BasedataEdit)getControl("auxproperty");
        auxproperty.setF7BatchFill(false);
        BaseInvBillRptBeforeF7Select baseInvBillRptBeforeF7Select = new BaseInvBillRptBeforeF7Select(this.getView());
        // "orghead" tells the delegate which field holds the organisation used to scope the F7
        // list.
        baseInvBillRptBeforeF7Select.beforeF7Select(e, "orghead");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A new handler is built for each change and bound to the current view, so this plugin
        // keeps no state between changes.
        BaseInvBillRptPropChanged baseInvBillRptPropChanged = new BaseInvBillRptPropChanged(this.getView());
        baseInvBillRptPropChanged.propertyChanged(e);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A newly added aux entry row gets the same enable rules as the existing rows.
        AuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The organisation is set before the other defaults; the dates and the material group
        // standard are then filled and the range-end fields are enabled again.
        ReportCommonFilterOrChangeOp.initOrg(this.getView(), "orghead");
        this.initDate();
        this.initStandard();
        this.handleResetButtonEvent();
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject schemeInfo) {
        super.loadOtherEntryFilter(schemeInfo);
        // Restores the aux entry filter rows saved in the scheme after super has loaded the
        // ordinary filters.
        AuxptyFilterHelper.loadOtherEntryFilter(schemeInfo, this.getModel(), this.getView());
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        // The helper reads the aux entry from the model, not from the filterInfo argument.
        AuxptyFilterHelper.setOtherEntryFilter(this.getModel(), this.getView());
    }

    /**
     * Enables the upper-bound field of each range filter; it runs after new data is created.
     */
    private void handleResetButtonEvent() {
        this.getView().setEnable(Boolean.TRUE, new String[]{"biztypeto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"invschemeto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"materialgroupto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"materialnumberto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"warehouseto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"locationto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"projectto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"lotnumberto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"configuredcodeto"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"tracknumberto"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String key = e.getFieldName();
        ReportList reportList = (ReportList)e.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        int rowIndex = e.getRowIndex();
        // rowIndex indexes into the report model, so the row object is the record behind the
        // clicked cell.
        DynamicObject rowData = (DynamicObject)reportModel.getRowData(rowIndex);
        // Only the "billno" field has an action; clicks on any other hyperlink field do nothing.
        switch (key) {
            // 单据编号
            case "billno": {
                this.showBill(rowData);
                break;
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The query goes ahead or not on the result of verifyDate alone; the value returned by
        // super.verifyQuery is not used.
        super.verifyQuery(queryParam);
        return this.verifyDate(queryParam);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit)source;
            String key = textEdit.getKey();
            // 批号
            if ("lotnumberfrom".equals(key)) {
                this.showLotnumber(key);
            } else if ("auxdetailbasebd".equals(key)) {
                EntryGrid entryGrid = (EntryGrid)getView().getControl("auxentry");
                int[] selectRows = entryGrid.getSelectRows();
                // The selected row index is kept in the page cache as a string because
                // closedCallBack runs in a later request. At least one row must be selected, or
                // selectRows[0] throws ArrayIndexOutOfBoundsException.
                this.getPageCache().put("clickIndex", String.valueOf(selectRows[0]));
                AuxptyFilterHelper.showAuxBaseForm(key, selectRows[0], this.getView(), this.getModel(), this);
            }
        }
    }

    /**
     * 点击批号后弹出
     *
     * @param actionId
     */
    private void showLotnumber(String actionId) {
        IFormView view = this.getView();
        // The field's current value is passed as "params" so the popup opens with the existing lot
        // numbers.
        Object value = this.getModel().getValue(actionId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        // The popup gets this view's parent form id, not this view's own id.
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("im_multitext");// 元数据标识：多行文本输入框
        // The field key is used as the callback action id, and closedCallBack switches on it to
        // know which field to update.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        switch (actionId) {
            // 批号
            case "lotnumberfrom":
                // Return data that is not a Map, for example when the popup is closed without
                // data, leaves the field unchanged.
                if (returnDataObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnData = (Map<String, Object>)returnDataObj;
                    String value = String.valueOf(returnData.get("content"));
                    String operateType = String.valueOf(returnData.get("operateType"));
                    // Only a confirm with "btnok" writes back. One lot number per line becomes a
                    // comma list, so "A01\nA02" is stored as "A01,A02".
                    if ("btnok".equals(operateType)) {
                        value = value.replaceAll("\n", ",");
                        this.getModel().setValue(actionId, value);
                    }
                }
                break;
            case "auxdetailbasebd":
                // Reads the row index stored by click() so the helper updates the aux entry row
                // that opened the popup.
                String clickIndex = this.getPageCache().get("clickIndex");
                AuxptyFilterHelper.handleClosedCallBack(returnDataObj, this.getModel(), clickIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Drill-down values are copied only when the report was opened with the
        // "hyperlinkFromSumPpt" custom parameter.
        if (this.getView().getFormShowParameter().getCustomParam("hyperlinkFromSumPpt") != null) {
            this.getHyperLinkClickCustomParams(queryParam);
        }
        Set<String> hiddenColumn = new HashSet<>(35);
        FilterInfo filterInfo = queryParam.getFilter();
        // With displayqty on, invunit chooses one unit set: true hides the base-unit columns,
        // false hides the inventory-unit columns. With displayqty off, both sets are hidden.
        if (filterInfo.getBoolean("displayqty")) {
            if (filterInfo.getBoolean("invunit")) { // 库存单位
                hiddenColumn.add("baseunit");
                hiddenColumn.add("bgnbaseqty");
                hiddenColumn.add("inbaseqty");
                hiddenColumn.add("outbaseqty");
                hiddenColumn.add("balancebaseqty");
            } else { // 基本单位
                hiddenColumn.add("unit");
                hiddenColumn.add("bgnqty");
                hiddenColumn.add("inqty");
                hiddenColumn.add("outqty");
                hiddenColumn.add("balanceqty");
            }
        } else {
            // 数量
            hiddenColumn.add("unit"); // 单位
            hiddenColumn.add("baseunit"); // 基本单位
            hiddenColumn.add("bgnbaseqty"); // 期初基本数量
            hiddenColumn.add("inbaseqty"); // 入库基本数量
            hiddenColumn.add("outbaseqty"); // 出库基本数量
            hiddenColumn.add("balancebaseqty"); // 结存基本数量
            hiddenColumn.add("bgnqty"); // 期初数量
            hiddenColumn.add("inqty"); // 入库数量
            hiddenColumn.add("outqty"); // 出库数量
            hiddenColumn.add("balanceqty"); // 结存数量
        }
        // The later blocks only add keys, and a set absorbs repeats such as balanceqty. For
        // example, displayqty=true, invunit=false and beginandbalance=false hide unit, bgnqty,
        // inqty, outqty, balanceqty, balancebaseqty and balanceqty2nd.
        if (!filterInfo.getBoolean("beginandbalance")) {
            hiddenColumn.add("balanceqty"); // 结存数量
            hiddenColumn.add("balancebaseqty"); // 结存基本数量
            hiddenColumn.add("balanceqty2nd"); // 结存数量
        }
        if (!filterInfo.getBoolean("displayqty2nd")) { // 辅助单位
            hiddenColumn.add("unit2nd"); // 单位
            hiddenColumn.add("bgnqty2nd"); // 期初数量
            hiddenColumn.add("inqty2nd"); // 入库数量
            hiddenColumn.add("outqty2nd"); // 出库数量
            hiddenColumn.add("balanceqty2nd"); // 结存数量
        }
        if (!filterInfo.getBoolean("displayin")) {
            hiddenColumn.add("inqty"); // 入库数量
            hiddenColumn.add("inbaseqty"); // 入库基本数量
            hiddenColumn.add("inqty2nd"); // 入库数量
        }
        if (!filterInfo.getBoolean("displayout")) {
            hiddenColumn.add("outqty"); // 出库数量
            hiddenColumn.add("outbaseqty"); // 出库基本数量
            hiddenColumn.add("outqty2nd"); // 出库数量
        }
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        // Hiding changes the column objects held by the report list control, not the query itself.
        this.setNeedHiddenColumn(columns, hiddenColumn);
        // The aux property conditions are added to the same query parameter after the column
        // visibility is set.
        AuxptyFilterHelper.addAuxptyFilter(queryParam, this.getModel());
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent e) {
        super.formatDisplayFilterField(e);
        ReportCommonFilterOrChangeOp.formatDisplayFilterField(e);
    }

    private boolean verifyDate(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        Date startDate = (Date)filter.getValue("startdate");
        Date enddate = (Date)filter.getValue("enddate");
        // A missing start or end date fails before any comparison is made.
        if (startDate != null && enddate != null) {
            if (startDate.after(enddate)) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期", "BaseInvBillRptPlugin_2", "scmc-im-report", new Object[0]));
                return false;
            } else {
                // Equal dates pass, so a single-day range is allowed.
                if (!enddate.before(startDate)) {
                    return true;
                }
                this.getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期", "BaseInvBillRptPlugin_3", "scmc-im-report", new Object[0]));
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("日期必须要有值", "BaseInvBillRptPlugin_1", "scmc-im-report", new Object[0]));
            return false;
        }
    }

    private void initStandard() {
        // The material group standard always starts from the constant id in AnalyseReportConst.
        this.getModel().setValue("materialgroupstandard", AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID);
    }

    /**
     * 库存分析表_分析穿透时的过滤信息
     *
     * @param queryParam 查询参数
     */
    private void getHyperLinkClickCustomParams(ReportQueryParam queryParam) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The marker is forwarded into the filter so that query-side code can see the request is a
        // drill-down.
        queryParam.getFilter().addFilterItem("hyperlinkFromSumPpt", formShowParameter.getCustomParam("hyperlinkFromSumPpt"));
        Object material = formShowParameter.getCustomParam("material");
        Object invtype = formShowParameter.getCustomParam("invtype");
        Object lotnumber = formShowParameter.getCustomParam("lotnumber");
        Object owner = formShowParameter.getCustomParam("owner");
        Object warehouse = formShowParameter.getCustomParam("warehouse");
        Object location = formShowParameter.getCustomParam("location");
        Object project = formShowParameter.getCustomParam("project");
        Object auxpty = formShowParameter.getCustomParam("auxpty");
        Object group = formShowParameter.getCustomParam("group");
        Object orgHyperLink = formShowParameter.getCustomParam("orgHyperLink");
        // Each of these optional keys is added only when it is non-null, so absent drill-down
        // values add no filter item.
        if (material != null) {
            queryParam.getFilter().addFilterItem("material", material);
        }
        if (invtype != null) {
            queryParam.getFilter().addFilterItem("invtype", invtype);
        }
        if (lotnumber != null) {
            queryParam.getFilter().addFilterItem("lotnumber", lotnumber);
        }
        if (owner != null) {
            queryParam.getFilter().addFilterItem("owner", owner);
        }
        if (warehouse != null) {
            queryParam.getFilter().addFilterItem("warehouse", warehouse);
        }
        if (location != null) {
            queryParam.getFilter().addFilterItem("location", location);
        }
        if (project != null) {
            queryParam.getFilter().addFilterItem("project", project);
        }
        if (auxpty != null) {
            queryParam.getFilter().addFilterItem("auxpty", auxpty);
        }
        if (group != null) {
            queryParam.getFilter().addFilterItem("group", group);
        }
        if (orgHyperLink != null) {
            queryParam.getFilter().addFilterItem("orgHyperLink", orgHyperLink);
        }
        // These six quantity values are added even when null, unlike the optional keys above.
        queryParam.getFilter().addFilterItem("bgnqty", formShowParameter.getCustomParam("bgnqty"));
        queryParam.getFilter().addFilterItem("bgnbaseqty", formShowParameter.getCustomParam("bgnbaseqty"));
        queryParam.getFilter().addFilterItem("bgnqty2nd", formShowParameter.getCustomParam("bgnqty2nd"));
        queryParam.getFilter().addFilterItem("balanceqty", formShowParameter.getCustomParam("balanceqty"));
        queryParam.getFilter().addFilterItem("balancebaseqty", formShowParameter.getCustomParam("balancebaseqty"));
        queryParam.getFilter().addFilterItem("balanceqty2nd", formShowParameter.getCustomParam("balanceqty2nd"));

    }

    private void initDate() {
        Date date = new Date();
        // The default range ends now and starts six days earlier with the same time of day. For
        // example, a call on the 10th gives the 4th to the 10th, seven calendar days.
        Date initDate = DateUtils.addDays(date, -6);
        this.getModel().setValue("startdate", initDate);
        this.getModel().setValue("enddate", date);
    }

    private void showBill(DynamicObject rowData) {
        FormShowParameter formShowParameter = this.getFormShowParameterByRowData(rowData);
        this.getView().showForm(formShowParameter);
    }

    private FormShowParameter getFormShowParameterByRowData(DynamicObject rowData) {
        // The row must carry org, billno and a billtype whose billformid.number gives the form id
        // used to load the bill.
        DynamicObject org = (DynamicObject)rowData.get("org");
        Object orgId = org.getPkValue();
        String billNo = (String)rowData.get("billno");
        String billType = (String)rowData.getDynamicObject("billtype").get("billformid.number");
        QFilter filter = new QFilter("billno", "=", billNo);
        // For im_transdirbill the report row's org is matched against either org or outorg on the
        // bill, so the lookup uses both fields.
        if ("im_transdirbill".equals(billType)) {
            filter = filter.and(new QFilter("org", "=", orgId).or("outorg", "=", orgId));
        } else {
            filter = filter.and("org", "=", orgId);
        }
        // Only the id field is loaded, because the primary key is all that the show parameters
        // need.
        DynamicObject[] queryEntityByBillNo = BusinessDataServiceHelper.load(billType, "id", filter.toArray());
        // No match raises a business exception that is shown to the user, and no form is opened.
        if (queryEntityByBillNo.length == 0) {
            throw new KDBizException(ResManager.loadKDString("根据单据编号查询数据失败，请检查数据库中的该记录", "BaseInvBillRptPlugin_0", "scmc-im-report", new Object[0]));
        }
        // Exactly one match opens that bill in a new main tab. Several matches for the same bill
        // number open a list limited to those primary keys.
        if (queryEntityByBillNo.length == 1) {
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId(billType);
            formShowParameter.setPkId(queryEntityByBillNo[0].getPkValue());
            // 页面展示方式：主页签新页面
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            return formShowParameter;
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(billType);
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            for (DynamicObject bill : queryEntityByBillNo) {
                linkQueryPkIdCollection.addLinkQueryPkId(bill.getPkValue());
            }
            listShowParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            return listShowParameter;
        }
    }

    /**
     * Walks the column tree recursively. Only leaf ReportColumns whose field key is in the set are
     * hidden, and group headers are never hidden themselves. Columns are only ever set hidden
     * here, never shown. The list it returns holds every column it hid, including those in nested
     * groups. beforeQuery does not use that list.
     */
    protected List<ReportColumn> setNeedHiddenColumn(List<AbstractReportColumn> columns, Set<String> hiddenColumn) {
        // 缓存已经隐藏的列对象
        List<ReportColumn> needHiddenColumn = new LinkedList<>();
        for (AbstractReportColumn abstractReportColumn : columns) {
            // 单列
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn column = (ReportColumn)abstractReportColumn;
                if (hiddenColumn.contains(column.getFieldKey())) {
                    column.setHide(true);
                    needHiddenColumn.add(column);
                }
            } else if (abstractReportColumn instanceof ReportColumnGroup) {
                // 合并列
                ReportColumnGroup column = (ReportColumnGroup)abstractReportColumn;
                List<AbstractReportColumn> groupColumns = column.getChildren();
                needHiddenColumn.addAll(setNeedHiddenColumn(groupColumns, hiddenColumn));
            }
        }

        return needHiddenColumn;
    }

}
