/*
 * Drives the edit form of a finished-goods warehouse receipt bill. It fills header defaults from
 * the inbound organization and narrows the F7 lookups for production org, material, workshop, work
 * order and work center. When a work order or work center is picked, it writes that choice's
 * department, warehouse, location and source references back onto the selected entry row. A
 * page-cache "flag" value of "1" makes propertyChanged return at once, so the methods that write
 * fields in bulk set it first and reset it to "0" afterwards. Row editability is recomputed after
 * loading, binding, row operations and saves, and rows already referenced by a backflush issue
 * bill are locked and cannot be deleted.
 */
package kd.scmc.im.formplugin.mdc.mftintpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 完工入库单表单插件。
 */
public class ManuFactureorderInWarehsBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /** 车间  名称属性. */
    public static final String KEY_WORKSHOP = "workshop";
    /**
     * 车间 ID.
     */
    public static final String KEY_WORKSHOPID = "workshopid";
    /**
     * 生产工单  名称属性.
     */
    public static final String KEY_MANUBILL = "manubill";
    /** 生产工单  ID. */
    public static final String KEY_MANUBILLID = "manubillid";
    /** 生产工单分录  名称属性. */
    public static final String KEY_MANUENTRY = "manuentry";
    /** 生产工单分录  ID. */
    public static final String KEY_MANUENTRYID = "manuentryid";
    /** 工作中心  名称属性. */
    public static final String KEY_WORKCENTER = "workcenter";
    /** 工作中心  ID. */
    public static final String KEY_WORKCENTERID = "workcenterid";
    /** 车间编码实体. */
    public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";
    /** 生产工单实体. */
    public static final String ENTITYID_MANUFACTUREBILL = "pom_mftorder";
    /** 工序实体. */
    public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";
    /** 工作中心实体. */
    public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";
    /** 物料属性标识值. */
    public static final String ENTITYID_PRODUCTTYPE = "producttype";
    /** 生产组织字段标识. */
    public static final String HEADER_PRODUCTIONORG = "productionorg";
    /**
     * Entry field holding the production department; beforeF7Select narrows its list to
     * workshop-setup orgs, or else to sub-orgs of the production org.
     */
    public static final String KEY_PRODUCEDEPT = "producedept";
    /**
     * 状态控制.
     */
    private static String[] bizStatusCodes = {"B","C","D"};
    /**
     * Entity name used to load organization records from cache for the settlement org and the
     * shipper.
     */
    private static final String KEY_BOS_ORG = "bos_org";

    /**
     * registerListener:(监听器注册). <br/>
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The production department listener is added only when that control exists, while the
        // manubill, workcenter, productionorg and material controls are used directly, so the form
        // must contain them. Click listeners send manubill and workcenter to beforeClick; F7
        // listeners send the others to beforeF7Select.
        BasedataEdit producedept = getView().getControl(KEY_PRODUCEDEPT);
        if (producedept != null) {
            producedept.addBeforeF7SelectListener(this);
        }
        TextEdit manuBill = this.getView().getControl(KEY_MANUBILL);
        manuBill.addClickListener(this);
        TextEdit workcenter = this.getView().getControl(KEY_WORKCENTER);
        workcenter.addClickListener(this);
        BasedataEdit edit = this.getView().getControl(HEADER_PRODUCTIONORG);
        edit.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getView().getControl("material");
        material.addBeforeF7SelectListener(this);
    }

    /**
     * afterCreateNewData:(建单赋值). <br/>
     * 设置默认生产组织=当前组织(生产组织集合才显示). <br/>
     * 根据组织带出结算组织、出货方；
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据组织带出结算组织、出货方；
        IDataModel bill = this.getModel();
        // 当前组织不是生产组织的时候，生产组织为空；
        setProduceOrg();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        BillModel source = (BillModel) e.getSource();
        String name = source.getDataEntityType().getName();
        if ("im_mdc_mftmanuinbill".equals(name)) {
        }
        if (!this.isNull(org)) {
            // 生产组织:根据组织带出货币
            long orgId = (Long) org.getPkValue();
            // Both the header settlement currency and the shipper come from the inbound org, so
            // both are skipped when org is empty.
            initCurrency(orgId);
            setShipper();
        }
        DynamicObjectCollection InvBillEntryList = (DynamicObjectCollection) bill.getValue("billentry");
        int entrySize = InvBillEntryList.size();
        for (int i = 0; i < entrySize; i++) {
            if (bill.getValue("material", i) != null) {

            }
        }
        // productionorg is read after setProduceOrg, so it may be the value just copied from org;
        // when it is set, every existing entry row gets the settlement org derived from it.
        DynamicObject obj = (DynamicObject) this.getModel().getValue(HEADER_PRODUCTIONORG);
        if (!this.isNull(obj)) {
            setEntrysettleOrg(obj.getLong("id"));
        }
    }

    /**
     * Computes the settlement org once and writes that same id to every billentry row; with zero
     * rows nothing is written.
     */
    private void setEntrysettleOrg(long mftOrg) {
        Long settleOrgId = getSettleOrgIdByMftOrg(mftOrg);
        int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue("entrysettleorg", settleOrgId, i);
        }
    }

    /**
     * 通过组织获取结算组织.
     * @param mftOrg
     *         组织
     * @return
     *         结算组织id
     */
    private Long getSettleOrgIdByMftOrg(long mftOrg) {
        // 分录结算组织：取生产组织是核算组织本身，则参照带出生产组织；若生产组织不是核算组织，根据主数据和基础数据；
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(mftOrg, KEY_BOS_ORG);
        // Starts at 0 and takes the first source that yields a value, in this order: the org
        // itself when it is an accounting org, then its default relation, then the first
        // business-relation org, then the company from getCompanyByOrg. For example, a
        // non-accounting org with no default relation and relation ids [200, 300] yields 200.
        Long settleOrgId = 0L;
        if (dyOrg.getBoolean("fisaccounting")) {
            // 核算组织
            settleOrgId = dyOrg.getLong("id");
        } else {
            // 生产组织不是核算组织，参照实体——组织间的业务关系：生产组织——>核算组织，取首个关系上的核算组织生成结算组织；
            OrgRelationParam orgParam = new OrgRelationParam();
            orgParam.setToViewType(OrgViewTypeEnum.IS_PRODUCE.getViewType());
            orgParam.setFromViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            orgParam.setDirectViewType("fromorg");
            orgParam.setOrgId(mftOrg);
            // A result of 0 means no default relation exists, which sends the lookup to the full
            // relation list with the same parameters.
            long defaultOrgRelation = OrgUnitServiceHelper.getDefaultOrgRelation(orgParam);
            if (defaultOrgRelation == 0) {
                List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgParam);
                if (bizRelationOrgIds != null && !bizRelationOrgIds.isEmpty()) {
                    defaultOrgRelation = bizRelationOrgIds.get(0);
                }
            }
            // 找最底层法人当前生产组织：
            if (defaultOrgRelation == 0) {
                // 根据生产组织找不到对应的核算组织时，取最底层的法人组织
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // A null or empty company map gives 0L, so the settlement org can end up as 0 when
                // no source yields an org.
                Object fromOrg = ((map == null) || map.isEmpty()) ? 0L : map.get("id");
                settleOrgId = (Long) fromOrg;
            } else {
                settleOrgId = defaultOrgRelation;
            }

        }
        return settleOrgId;
    }

    // 根据所属组织获取出货方
    private void setShipper() {
        // Fills shipper only when org is set and shipper is still empty, so a shipper already on
        // the bill is kept; the value is the first related org returned by getAccountByOrg, or
        // null when there is none.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject shipper = (DynamicObject) this.getModel().getValue("shipper");
        if (!this.isNull(org) && this.isNull(shipper)) {
            shipper = getAccountByOrg(org.getLong("id"), "05");
            getModel().setValue("shipper", shipper);
        }
    }

    // 当前组织不是生产组织的时候，生产组织为空；
    private void setProduceOrg() {
        // Copies the inbound org into productionorg only when its fisproduce flag is set;
        // otherwise productionorg is left as it was.
        if (!this.isNull(this.getModel().getValue("org"))) {
            DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
            if (obj.getBoolean("fisproduce")) {
                this.getModel().setValue(HEADER_PRODUCTIONORG, obj);
            }
        }
    }

    /**
     * setDefaultInvscheme:(设置默认库存事务). <br/>
     */
    public void setDefaultInvscheme() {
        FormShowParameter param = this.getView().getFormShowParameter();
        IPageCache pagecache = this.getPageCache();
        // Reads the invscheme number passed by the opening form as a custom parameter; without it,
        // nothing is set.
        Object invschemeObj = param.getCustomParam("invscheme");
        if (invschemeObj != null) {
            // The number is put in the page cache, read back, and used as the number filter for
            // both the inventory scheme and the business type, so both records must carry that
            // same number to be found.
            pagecache.put("invscheme", (String) param.getCustomParam("invscheme"));
            String invscheme = (String) this.getPageCache().get("invscheme");
            QFilter qFilternum = new QFilter("number", "=", invscheme);
            DynamicObject invschme = BusinessDataServiceHelper
                    .loadSingleFromCache("im_invscheme", "id,name,number,isoutupdate,outownertype", new QFilter[]{qFilternum});
            DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", "id,name,number",
                    new QFilter[]{qFilternum});
            this.getModel().setValue("invscheme", invschme);
            this.getModel().setValue("biztype", biztype);
        }
    }

    /**
     * preOpenForm:(打开表单前). <br/>
     * @param e 事件对象
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * afterLoadData:(加载数据后). <br/>
     *
     * @param e 事件对象
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 控制控件的可编辑状态
        setCellEnable();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only bills in status A get their backflushed rows locked before binding; other statuses
        // skip the issue-bill query.
        if ("A".equals(getModel().getValue("billstatus"))) {
            this.lockBfRow();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Row editability is rebuilt from isadd, material and warehouse first, and then inspection
        // status is locked on rows sourced from completion or operation reports.
        setCellEnable();
        setQualityStatusEnable();
    }

    /**来源为完工汇报或工序汇报的分录，检验状态不可编辑*/
    private void setQualityStatusEnable() {
        // Only disables the cell; rows from other sources keep whatever editability setCellEnable
        // left them.
        IDataModel model = this.getModel();
        DynamicObjectCollection billentry = (DynamicObjectCollection) model.getEntryEntity("billentry");
        IFormView view = this.getView();
        for (int i = 0; i < billentry.size(); i++) {
            if ("pom_mftorderreport".equals(billentry.get(i).getString("srcbillentity"))
                    || "sfc_processreportbill".equals(billentry.get(i).getString("srcbillentity"))) {
                view.setEnable(false, i, new String[] {"qualitystatus"});
            }
        }
    }

    /**
     * 获取组织默认的货币字段信息. <br/>
     *
     * @param bizOrg 输入参数业务组织值
     */
    private void initCurrency(Long bizOrg) {
        // Writes the org's base currency id into settlecurrency; a null map leaves the field
        // unchanged.
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(bizOrg);
        if (map == null) {
            return;
        }
        getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
    }

    /**
     * 根据组织获取往来单位(关联客户)
     *
     * @return 客户信息
     */
    private static DynamicObject getAccountByOrg(Long orgId, String orgType) {
        // 库存组织或直营门店关联的客户信息.
        if (orgId == null) {
            return null;
        }
        // 查询库存组织 关联客户列表.
        List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
        // Only the first org id returned is used, and its bos_org record becomes the result; a
        // null or empty list leaves the result null, which setShipper then writes as is.
        Object settleOrgId = null;
        DynamicObject account = null;
        if (idList != null && idList.size() > 0) {
            // 只得到第一个组织 关联的客户.
            settleOrgId = idList.get(0);
            account = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, KEY_BOS_ORG);
        }
        return account;
    }

    /**
     * propertyChanged:(监听改变字段事件). <br/>
     * 生产工单编号：清空时同时清空来源信息，手工录入时提示使用F7选择；
     * 工作中心：改变时清空同一生产工单分录所有行的工作中心；
     * 检验状态：合格——正品；非合格品——不合格品；不检——良品；报废——废品；
     * 数量：换算基本数量；
     * 物料：带出物料母版。
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        ChangeData[] changeSet = e.getChangeSet();
        // Returns early while flag is "1", so values written by closedCallBack, afterDoOperation
        // and the manubill branch below do not re-enter this handler.
        if ("1".equals(getPageCache().get("flag"))) {
            return;
        }
        String key = e.getProperty().getName();
        if (HEADER_PRODUCTIONORG.equals(key)) {
            // Changing the production org removes every entry row, because the work order, work
            // center and department lists used on rows are all filtered by productionorg.
            this.getModel().deleteEntryData("billentry");
        }
        // The per-row handling below works on the row of the first change, whichever grid rows
        // are selected.
        int rowIndex = changeSet[0].getRowIndex();
        int rowCount = this.getModel().getEntryRowCount("billentry");
        if ("manubill".equals(key)) {
            // Setting flag to "1" keeps the setValue calls below, including the one that clears
            // manubill itself, from re-entering this method.
            getPageCache().put("flag", "1");
            ChangeData changedata = changeSet[0];
            int rowIndex2 = changedata.getRowIndex();
            String manubillno = (String) changedata.getNewValue();
            Long manuentryid = (Long) this.getModel().getValue("manuentryid", rowIndex);
            // An emptied work order number clears the work order ids, product type and every
            // main-bill and source-bill reference on the row, so the row no longer points at any
            // work order.
            if (manubillno.isEmpty()) {
                this.getModel().setValue("manubillid", 0, rowIndex2);
                this.getModel().setValue("manuentry", null, rowIndex2);
                this.getModel().setValue("manuentryid", 0, rowIndex2);
                this.getModel().setValue("producttype", "", rowIndex2);// 物料属性
                this.getModel().setValue("mainbillentryseq", 0, rowIndex2);
                this.getModel().setValue("mainbillentity", "", rowIndex2);
                this.getModel().setValue("mainbillid", 0, rowIndex2);
                this.getModel().setValue("mainbillentryid", 0, rowIndex2);
                this.getModel().setValue("mainbillnumber", "", rowIndex2);
                this.getModel().setValue("srcbillentity", "", rowIndex2);
                this.getModel().setValue("srcbillid", 0, rowIndex2);
                this.getModel().setValue("srcbillnumber", "", rowIndex2);
            } else if (manuentryid == 0) {
                this.getModel().setValue("manubill", null, rowIndex2);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("生产工单编号请使用f7选择。",
                                "ManuFactureorderInWarehsBillEdit_18", "scmc-mm-mdc"));
            }
            getPageCache().put("flag", "0");
        }
        // 工作中心改变时，清空同一生产工单分录所有行的工作中心
        if ("workcenter".equals(key)) {
            // Every row sharing the changed row's work order entry id loses its work center,
            // keeping all rows of one work order entry on the same work center.
            for (int i = 0; i < rowCount; i++) {
                // Rows are matched with equals on the changed row's Long, so when that row has
                // entry id 0 every other row with id 0 is cleared too.
                Long manuentryid = (Long) this.getModel().getValue("manuentryid", rowIndex);
                if (manuentryid.equals(this.getModel().getValue("manuentryid", i))) {
                    this.getModel().setValue("workcenter", null, i);
                    this.getModel().setValue("workcenterid", 0, i);
                }
            }
        }
        // 检验状态：合格——正品；非合格品——不合格品；不检——良品；报废——废品；
        if ("qualitystatus".equals(key)) {
            // Every change in the set is handled, not only the first, so a multi-row edit maps
            // each row's own new value.
            for (int i = 0; i < changeSet.length; i++) {
                ChangeData changedata = changeSet[i];
                if (changedata.getNewValue() != null) {
                    // Each status letter selects a bd_invstatus record by its number and writes it
                    // to that row's invstatus; a letter outside A to D leaves invstatus unchanged.
                    switch ((String) changedata.getNewValue().toString()) {
                        case "A":
                            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
                                    new QFilter[]{new QFilter("number", "=", "110")});
                            this.getModel().setValue("invstatus", obj, changedata.getRowIndex());
                            break;
                        case "B":
                            DynamicObject obja = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
                                    new QFilter[]{new QFilter("number", "=", "115")});
                            this.getModel().setValue("invstatus", obja, changedata.getRowIndex());
                            break;
                        case "C":
                            DynamicObject objb = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
                                    new QFilter[]{new QFilter("number", "=", "111")});
                            this.getModel().setValue("invstatus", objb, changedata.getRowIndex());
                            break;
                        case "D":
                            DynamicObject objc = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
                                    new QFilter[]{new QFilter("number", "=", "113")});
                            this.getModel().setValue("invstatus", objc, changedata.getRowIndex());
                            break;
                        default:
                            break;
                    }
                }
            }

        }
        // 换算基本数量
        if ("qty".equals(key)) {
            ChangeData changedata = changeSet[0];
            int rowIndex2 = changedata.getRowIndex();
            DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", rowIndex2);
            BigDecimal qty = (BigDecimal) changedata.getNewValue();
            DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex2);
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex2);
            // Base quantity is computed only when unit, base unit and material are all set;
            // otherwise baseqty keeps its old value.
            if (unit != null && baseunit != null && material != null) {
                DynamicObject masterid = material.getDynamicObject("masterid");
                StringBuilder errMsg = new StringBuilder();
                // Converts the new quantity into the base unit using the material master's unit
                // conversion; for example, 2 in a unit defined as 12 base units gives 24.
                BigDecimal baseqty = UnitConvertHelper.calculateNewQty(qty, (Long) baseunit.getPkValue(),
                        (Long) unit.getPkValue(), (Long) masterid.getPkValue(), errMsg);
                // Hand-added rows (isadd) also get receivalqty set to the same base quantity;
                // sourced rows keep their own receivalqty.
                boolean isadd = (boolean) this.getModel().getValue("isadd", rowIndex2);
                this.getModel().setValue("baseqty", baseqty, rowIndex2);
                if (isadd) {
                    this.getModel().setValue("receivalqty", baseqty, rowIndex2);
                }
            }

        }
        if ("material".equals(key)) {
            // 带出物料母版
            ChangeData changedata = changeSet[0];
            int rowIndex2 = changedata.getRowIndex();
            DynamicObject material = (DynamicObject) changedata.getNewValue();
            // 物料清空时不处理
            if (material == null) {
                return;
            }
            // The material master id is written to materialmasterid, or 0 when the material has no
            // masterid.
            DynamicObject masterid = material.getDynamicObject("masterid");
            this.getModel().setValue("materialmasterid", masterid == null ? 0L : masterid.getPkValue(), rowIndex2);
        }
    }

    /**
     * beforeClick:(F7方法选择操作). <br/>
     * 根据条件在F7方法中过滤生产工单、工作中心；
     * @param evt 事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        // Both the inbound org and the production org must be set before either list opens;
        // otherwise the click is cancelled with a tip and no form is shown.
        if (this.isNull(this.getModel().getValue("org"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先填写入库组织！", "ManuFactureorderInWarehsBillEdit_0", "scmc-mm-mdc"));
            evt.setCancel(true);// 事件取消
            return;
        }
        if (this.isNull(this.getModel().getValue(HEADER_PRODUCTIONORG))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先填写生产组织！", "ManuFactureorderInWarehsBillEdit_1", "scmc-mm-mdc"));
            evt.setCancel(true);// 事件取消
            return;
        }
        // 弹出生产工单f7
        if (key.equals(KEY_MANUBILL)) {
            // The work order list additionally needs an inventory scheme and a material, checked
            // in that order, each cancelling the click when missing.
            if (this.isNull(this.getModel().getValue("invscheme"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先填写库存事务！", "ManuFactureorderInWarehsBillEdit_14", "scmc-mm-mdc"));
                evt.setCancel(true);// 事件取消
                return;
            }
            if (this.isNull(this.getModel().getValue("material"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先填写物料编码！", "ManuFactureorderInWarehsBillEdit_15", "scmc-mm-mdc"));
                evt.setCancel(true);// 事件取消
                return;
            }
            // 按生产组织过滤生产工单
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftorder", false);
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("productionorg");
            filters.add(new QFilter("org.id", QCP.equals, orgInfo.get("id")));
            filters.add(new QFilter("billstatus", QCP.equals, "C"));
            filters.add(new QFilter("treeentryentity.producttype", QCP.equals, "C"));// 物料属性为主产品
            filters.add(new QFilter("treeentryentity.bizstatus", QCP.not_in, bizStatusCodes));// 商业状态不为B、C、D
            filters.add(new QFilter("treeentryentity.planstatus", QCP.equals, "C"));// 计划状态为C
            Set<String> taskStatusSet = new HashSet<>(16);
            taskStatusSet.add("B");
            taskStatusSet.add("C");
            taskStatusSet.add("D");
            filters.add(new QFilter("treeentryentity.taskstatus", QCP.in, taskStatusSet));// 任务状态为B、C、D
            CloseCallBack closeCallBack = new CloseCallBack(this, KEY_MANUBILL);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
        // 弹出工作中心f7
        if (key.equals(KEY_WORKCENTER)) {
            // Work centers offered are those created by the production org, in status C and
            // enabled; the choice comes back under the workcenter action id.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_workcentre", false);
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("productionorg");
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("createorg.id", QCP.equals, orgInfo.get("id")));
            filters.add(new QFilter("status", QCP.equals, "C"));// 状态控制
            filters.add(new QFilter("enable", QCP.equals, "1"));// 使用状态
            CloseCallBack closeCallBack = new CloseCallBack(this, KEY_WORKCENTER);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * closedCallBack:(回调事件处理). <br/>
     * 生产工单编号：当选择后，回填生产工单分录的车间、仓库、仓位及来源信息；
     * 工作中心：当选择后，同一生产工单分录的所有行带出该工作中心；
     * @param closedCallBackEvent 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Suppresses propertyChanged while selected values are written back; reset to "0" at the
        // end, the early returns included.
        getPageCache().put("flag", "1");
        // The try/finally resets flag to "0" on every path, including the early returns when
        // nothing is selected.
        try {
        if (ManuFactureorderInWarehsBillEdit.KEY_MANUBILL.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            // Nothing is written when the list was closed without a selection.
            if (rows != null && !rows.isEmpty()) {
                EntryGrid entryGrid = this.getView().getControl("billentry");
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }
                // The target is the first selected grid row, not necessarily the row whose field
                // was clicked.
                int rowIndex = entryGrid.getSelectRows()[0];
                Object pkValue = rows.get(0).getPrimaryKeyValue();
                String selectProperties =
                        "id,billno,treeentryentity,treeentryentity.material,treeentryentity.producedept"
                                + ",treeentryentity.warehouse,treeentryentity.location,treeentryentity.seq";
                // The order is loaded fresh with only the entry fields the loop below reads; a
                // missing order ends the callback.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, "pom_mftorder", selectProperties);
                if (null == obj) {
                    return;
                }
                // The row's previous entry id is kept so that, after the new one is written, a
                // switch to a different work order entry can be detected.
                final Long manuentryid = (Long) this.getModel().getValue("manuentryid", rowIndex);
                Object entryPkValue = rows.get(0).getEntryPrimaryKeyValue();
                for (int i = 0; i < obj.getDynamicObjectCollection("treeentryentity").size(); i++) {
                    DynamicObject entry = obj.getDynamicObjectCollection("treeentryentity").get(i);
                    // Only the entry whose key equals the selected list row's entry key is copied;
                    // if none matches, only the number and ids after the loop are written.
                    if (entry.getPkValue().equals(entryPkValue)) {
                        DynamicObject mftmaterial = entry.getDynamicObject("material");
                        DynamicObject invmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
                        // The row must already hold a material with a masterid, because the
                        // auxiliary unit is read from that master.
                        DynamicObject material = invmaterial.getDynamicObject("masterid");
                        this.getModel().setValue("materialattr", mftmaterial.getString("materialattr"), rowIndex);
                        QFilter filter = new QFilter("masterid", QCP.equals, material.getPkValue());
                        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                        DynamicObject masterId = invmaterial.getDynamicObject("masterid");
                        invmaterial.getDynamicObject("inventoryunit");
                        if (masterId.getDynamicObject("auxptyunit") != null) {
                            this.getModel().setValue("unit2nd", masterId.getDynamicObject("auxptyunit"), rowIndex);
                        }
                        // A department missing on the work order entry is written as 0, a missing
                        // warehouse leaves the row's warehouse as it was, and a missing location
                        // clears the row's location.
                        if (entry.get("producedept") == null) {
                            this.getModel().setValue("producedept", 0L, rowIndex);
                        } else {
                            Object workshop = (entry.getDynamicObject("producedept")).getPkValue();
                            this.getModel().setValue("producedept", workshop, rowIndex);
                        }
                        if (entry.get("warehouse") != null) {
                            this.getModel().setValue("warehouse", entry.getDynamicObject("warehouse").getPkValue(),
                                    rowIndex);
                        }
                        this.getModel().setValue("location",
                                entry.get("location") == null ? null : entry.getDynamicObject("location").getPkValue(), rowIndex);
                        this.getModel().setValue("mainbillentryseq", entry.get("seq"), rowIndex);

                        // The main-bill and source-bill references both point at the work order,
                        // using its entity name, id and bill number.
                        this.getModel().setValue("mainbillentity", obj.getDynamicObjectType().getName(), rowIndex);
                        this.getModel().setValue("mainbillid", obj.getPkValue(), rowIndex);
                        this.getModel().setValue("mainbillnumber", obj.get("billno"), rowIndex);
                        this.getModel().setValue("srcbillentity", obj.getDynamicObjectType().getName(), rowIndex);
                        this.getModel().setValue("srcbillid", obj.getPkValue(), rowIndex);
                        this.getModel().setValue("srcbillnumber", obj.get("billno"), rowIndex);
                    }
                }
                this.getModel().setValue("manubill", obj.getString("billno"), rowIndex);
                this.getModel().setValue(KEY_MANUBILLID, obj.getPkValue(), rowIndex);
                this.getModel().setValue(KEY_MANUENTRYID, entryPkValue, rowIndex);
                // Editability is recomputed only when the row moves from one nonzero entry id to a
                // different one; an old id of 0, or the same id, skips it.
                if (manuentryid != 0 && !manuentryid.equals(entryPkValue)) {
                    setCellEnable();
                }
            }
        }
        if (ManuFactureorderInWarehsBillEdit.KEY_WORKCENTER.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                EntryGrid entryGrid = this.getView().getControl("billentry");
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }
                int rowIndex = entryGrid.getSelectRows()[0];
                Object pkValue = rows.get(0).getPrimaryKeyValue();
                String selectProperties = "id,number,name";
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "mpdm_workcentre",
                        selectProperties);
                if (null == obj) {
                    return;
                }
                // Every row sharing the selected row's work order entry id gets the chosen
                // center's name and id, which matches the clearing rule in propertyChanged.
                int rowCount = this.getModel().getEntryRowCount("billentry");
                for (int i = 0; i < rowCount; i++) {
                    Long manuentryid = (Long) this.getModel().getValue("manuentryid", rowIndex);
                    if (manuentryid.equals(this.getModel().getValue("manuentryid", i))) {
                        this.getModel().setValue("workcenter", obj.getString("name"), i);
                        this.getModel().setValue("workcenterid", obj.getPkValue(), i);
                    }
                }
            }

        }
        } finally {
            getPageCache().put("flag", "0");
        }
    }

    /**
     * afterDoOperation:(操作事件). <br/>
     * @param e 事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // flag is "1" only around the row-level operations; the audit, refresh and locking steps
        // after the finally run with propertyChanged active.
        getPageCache().put("flag", "1");
        IDataModel model = this.getModel();
        int row = 0;
        int selectRow = 0;
        EntryGrid entryGrid = this.getView().getControl("billentry");
        String operateKey = e.getOperateKey();
        try {
        if ("newentry".equals(operateKey)) {
            // newentry treats the first selected row as the new one and marks it hand-added with
            // default values, then rebuilds editability.
            selectRow = entryGrid.getSelectRows()[0];
            setEntryRowData(selectRow);
            setCellEnable();
        } else if ("addproduct".equals(operateKey)) {
            selectRow = entryGrid.getSelectRows()[0];
            // addproduct inserts a blank row just after the first selected row; for example, a
            // selection at index 2 inserts at index 3.
            row = model.insertEntryRow("billentry", selectRow + 1);
            setCellEnable();
        } else if ("deleterow".equals(operateKey)) {
            /*
                有来源的主产品行：删除同一生产工单分录下复制生成的行，再删除该行；
                复制生成的行：只删除该行；
                其他行：删除同一生产工单分录下的所有行。
             */
            selectRow = entryGrid.getSelectRows()[0];
            // The first branch covers copied rows, rows without a source entry id, and rows whose
            // product type is not C. The else branch handles a non-copied, sourced row of product
            // type C.
            if ((boolean) model.getValue("iscopy", selectRow)
                    || isNull(model.getValue("srcbillentryid", selectRow))
                    || !"C".equals(model.getValue("producttype", selectRow))) {
                if ((boolean) model.getValue("iscopy", selectRow)) {
                    model.deleteEntryRow("billentry", selectRow);
                } else {
                    // 主产品
                    Long manuentryid = (Long) model.getValue("manuentryid", selectRow);
                    // Entry id 0 means no work order was picked, and matching on 0 would hit every
                    // unlinked row, so only the selected row is removed.
                    if (0L == manuentryid.longValue()) {
                        // 删除零行
                        model.deleteEntryRow("billentry", selectRow);
                    } else {
                        int rowCount = model.getEntryRowCount("billentry");
                        // Deletion runs from the last row down, so removing a row does not shift
                        // the indexes still to be checked.
                        for (int i = rowCount - 1; i >= 0; i--) {
                            if (manuentryid.equals(model.getValue("manuentryid", i))) {
                                model.deleteEntryRow("billentry", i);
                            }
                        }
                    }
                }

            } else {
                // 删除复制行
                Long manuentryid = (Long) model.getValue("manuentryid", selectRow);
                int rowCount = model.getEntryRowCount("billentry");
                // Copies sharing the entry id are removed first, from the bottom up, and then the
                // selected row itself.
                for (int i = rowCount - 1; i >= 0; i--) {
                    if (manuentryid.equals(model.getValue("manuentryid", i))) {
                        if ((boolean) model.getValue("iscopy", i)) {
                            model.deleteEntryRow("billentry", i);
                        }
                    }
                }
                model.deleteEntryRow("billentry", selectRow);
            }
            setCellEnable();
        } else if ("copyentryrow".equals(operateKey)) {
            // 复制出的行，按物料设置字段可编辑性；
            int[] selectRows = entryGrid.getSelectRows();
            int rowCount = model.getEntryRowCount("billentry");
            IFormView view = this.getView();
            // The copied rows are taken to be the last selectRows.length rows; for example, 5 rows
            // after copying 2 selected rows gives indexes 3 and 4.
            for (int i = rowCount - selectRows.length; i < rowCount; i++) {
                    DynamicObject entryRowEntity =
                            (DynamicObject) model.getEntryRowEntity("billentry", i);
                    this.setEnableByMaterialMDC(entryRowEntity, i, view);
                }
            setCellEnable();
            setQualityStatusEnable();
        }
        } finally {
            getPageCache().put("flag", "0");
        }
        if ("audit".equals(e.getOperateKey()) || "unaudit".equals(e.getOperateKey())
                || "unbackflush".equals(e.getOperateKey())) {
            // audit shows the backflushInfo text if the operation set that option, while unaudit
            // and unbackflush reload the bill instead.
            if ("audit".equals(e.getOperateKey())) {
                FormOperate formOperate = (FormOperate) e.getSource();
                String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
                if (StringUtils.isNotEmpty(backflushInfo)) {
                    getView().showTipNotification(backflushInfo);
                }
            } else {
                getView().invokeOperation("refresh");
            }
        }
        // 生产领料单执行反冲操作后刷新
        if ("updatebfstatus".equals(e.getOperateKey())) {
            getView().invokeOperation("refresh");
        }
        // 保存、撤销提交后，锁定已倒冲的分录行
        if ("save".equals(operateKey) || "unsubmit".equals(operateKey)) {
            this.lockBfRow();
        }

    }

    /**
     * Within rows this only ever disables cells. The header productionorg is the one field it can
     * turn back on, and only when no row has a source bill number; a single sourced row disables
     * it even if the other rows were added by hand.
     */
    private void setCellEnable() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("billentry");
        IFormView view = this.getView();
        // 是否有来源单据
        Boolean hasSrc = false;
        for (int i = 0; i < rowCount; i++) {
            if (!"".equals(model.getValue("srcbillnumber", i))) {
                hasSrc = true;
            }
            // 新增的行按物料、仓库控制可编辑性，其他行锁定
            if ((boolean) model.getValue("isadd", i)) {

                DynamicObject materialInv = (DynamicObject) model.getValue("material", i);
                this.getView().setEnable(false, i, new String[] {"producedept"});
                if (materialInv != null) {
                    // Auxiliary-property use is read from the material master, while the lot and
                    // shelf-life switches are read from the row's own material record.
                    DynamicObject material = materialInv.getDynamicObject("masterid");
                    //控制辅助属性的编辑
                    Boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    if (!isuseauxpty) {
                        this.getView().setEnable(false, i, new String[] {"auxpty"});
                    }

                    //控制批号的编辑
                    Boolean enablelot = materialInv.getBoolean("enablelot");
                    if (!enablelot) {
                        this.getView().setEnable(false, i, new String[] {"lotnumber"});
                    }

                    //控制保质期设置的编辑
                    Boolean enableshelflifemgr = materialInv.getBoolean("enableshelflifemgr");
                    if (!enableshelflifemgr) {
                        this.getView().setEnable(false, i, new String[] {"producedate"});
                        this.getView().setEnable(false, i, new String[] {"expirydate"});
                    }
                } else {
                    this.getView().setEnable(false, i, new String[] {"auxpty"});
                    this.getView().setEnable(false, i, new String[] {"lotnumber"});
                    this.getView().setEnable(false, i, new String[] {"producedate"});
                    this.getView().setEnable(false, i, new String[] {"expirydate"});
                }

                //控制仓位的编辑

                DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", i);
                // A row with no warehouse, or whose warehouse has locations off, cannot take a
                // location.
                if (warehouse != null) {
                    Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                    if (!isopenlocation) {
                        this.getView().setEnable(false, i, new String[] {"location"});
                    }
                } else {
                    this.getView().setEnable(false, i, new String[] {"location"});
                }
            } else {
                this.setControlState(false, i);
            }
        }
        // 有来源单据时生产组织不可编辑
        view.setEnable(!hasSrc, new String[]{HEADER_PRODUCTIONORG});
    }

    /**
     * beforeDoOperation:(操作之前). <br/>
     *
     * @param e 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getView().getControl("billentry");

        if ("copy".equals(operateKey)) {
            // A bill can be copied only when no row carries a source bill number, as checked by
            // allowCopy.
            if (!this.allowCopy()) {
                view.showTipNotification(
                        ResManager.loadKDString("关联单据生成的完工入库单不允许复制",
                                "ManuFactureorderInWarehsBillEdit_11", "scmc-mm-mdc"));
                e.setCancel(true);
                return;
            }
        } else if ("deleterow".equals(operateKey)) {
            // 选择参数不能为空
            if (entryGrid.getSelectRows().length == 0) {
                view.showTipNotification(
                        ResManager.loadKDString("请选中需要删除的分录。",
                                "ManuFactureorderInWarehsBillEdit_16", "scmc-mm-mdc"));
                e.setCancel(true);
                return;
            }
        } else if ("newentry".equals(operateKey)) {
            // New rows need a production org, since afterAddRow derives their settlement org from
            // it and skips them when it is empty.
            if (isNull(model.getValue(HEADER_PRODUCTIONORG))) {
                view.showTipNotification(
                        ResManager.loadKDString("生产组织为空，不能新增行。",
                                "ManuFactureorderInWarehsBillEdit_17", "scmc-mm-mdc"));
                e.setCancel(true);
                return;
            }
        }
        // backflushout is not cancelled here: it opens a new bill built from this bill's number
        // and production org id, so productionorg must be set.
        if ("backflushout".equals(operateKey)) {
            // 传递单据编号和生产组织打开新增页面
            List<String> billnos = new ArrayList<String>(1);
            billnos.add(this.getModel().getValue("billno").toString());
            BillShowParameter showParameter = ManuFactureTraceUtils
                    .createAddNewBillShowParam(billnos, ((DynamicObject) this.getModel().getValue("productionorg")).getPkValue());
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Treats null and blank or whitespace-only strings as empty; any other object, including a
     * zero id, counts as present.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return ((obj == null) || (obj.toString().trim().length() == 0));
        }
        return obj == null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if (HEADER_PRODUCTIONORG.equals(propertyName)) {
            if (this.isNull(this.getModel().getValue("org"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入入库组织!", "ManuFactureorderInWarehsBillEdit_9",
                        "scmc-mm-mdc"));
                evt.setCancel(true);// 事件取消
                return;
            }
            // The candidate production orgs are the inbound org itself, when it is a production
            // org, plus the org of each bos_org_structure row whose parent is one of the orgs from
            // getFromOrgs, in view bizID and a default view.
            DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
            // 默认结算组织
            List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long) obj.getPkValue(), "10");

            // 业务关系
            long bizID = 15;
            ORM orm = ORM.create();
            QFilter filter = new QFilter("parent.id", "in", idList);
            QFilter filter2 = null;
            filter2 = new QFilter("view", QCP.equals, bizID);
            QFilter filter3 = new QFilter("view.isdefault", QCP.equals, "1");
            QFilter[] filters = null;
            String selSql = "id,org.id";
            filters = new QFilter[]{filter, filter2, filter3};
            DynamicObjectCollection collection = orm.query("bos_org_structure", selSql, filters);
            HashSet<Long> set = new HashSet<Long>();

            if (obj.getBoolean("fisproduce")) {
                set.add((Long) obj.getPkValue());
            }
            for (int i = 0; i < collection.size(); i++) {
                set.add((Long) collection.get(i).get("org.id"));
            }

            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The id filter is appended to the F7 list's existing filters, so it narrows whatever
            // they already allow.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", set));
        }

        if ("material".equals(propertyName)) {
            ORM orm = ORM.create();
            // Only materials whose master id appears in a bd_materialmftinfo record that is a
            // joint product, in status C and enabled are offered. The filter is on masterid
            // because that record stores the master id.
            QFilter filter = new QFilter("isjointproduct", QCP.equals, true);
            QFilter filter2 = new QFilter("status", QCP.equals, "C");
            QFilter filter3 = new QFilter("enable", QCP.equals, true);
            QFilter[] filters = null;
            String selSql = "id,masterid";
            filters = new QFilter[]{filter, filter2, filter3};
            DynamicObjectCollection collection = orm.query("bd_materialmftinfo", selSql, filters);
            HashSet<Long> set = new HashSet<Long>();
            for (int i = 0; i < collection.size(); i++) {
                set.add((Long) collection.get(i).get("masterid"));
            }

            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid", QCP.in, set));
        }
        // 生产车间：取生产组织下有效的车间设置；没有车间设置时，取生产组织的下级组织
        if ("producedept".equals(propertyName)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("productionorg");
            Long orgId = 0L;
            if (org != null) {
                orgId = (Long) org.getPkValue();
            }
            // Workshop setups visible to the production org, in status C and enabled, supply the
            // allowed org ids; orgId 0 is used when productionorg is empty.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITYID_WORKSHOPSETUP, orgId);
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));// 有效
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection col =
                    QueryServiceHelper.query(ENTITYID_WORKSHOPSETUP, "workshoporg", new QFilter[] {qFilter});
            if (!col.isEmpty()) {
                Set<Long> idSet = new HashSet<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = col.get(i);
                    // workshoporg is read as a string and parsed to Long for the id filter.
                    idSet.add(Long.valueOf(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", QCP.in, idSet));
            } else {
                // With no workshop setup, the sub-orgs from getAllToOrg are offered instead; an
                // empty result adds no id filter.
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if (!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("id", QCP.in, toOrg));
                }
            }
            listShowParameter.setCustomParam("isIncludeAllSub", true);// 是否包含当前所有下级
            listShowParameter.setMultiSelect(false);// 默认不多选；
        }

    }

    /**
     * Marks a row created by newentry as hand-added, which setCellEnable and the qty handler rely
     * on, with quality status A and zeroed received quantities.
     */
    private void setEntryRowData(int row) {
        IDataModel model = this.getModel();
        model.setValue("qualitystatus", "A", row);
        model.setValue("receivalqty", 0, row);
        model.setValue("receivedqty", 0, row);
        model.setValue("isadd", true, row);
    }

    private boolean allowCopy() {
        // Stops at the first row with a non-empty source bill number; a bill with no rows can be
        // copied.
        int count = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < count; i++) {
            String srcBillNumber = (String) this.getModel().getValue("srcbillnumber", i);
            if (!srcBillNumber.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * setEnableByMaterialMDC:(按物料和仓库设置分录字段可编辑性). <br/>
     *
     * @param entry 分录
     * @param index 索引
     * @param view 视图
     */
    private void setEnableByMaterialMDC(DynamicObject entry, int index, IFormView view) {
        // Unlike setCellEnable, each field here is both enabled and disabled from the material and
        // warehouse switches, so a copied row ends up with exactly its own settings.
        DynamicObject stockMaterial = entry.getDynamicObject("material");
        if (stockMaterial == null) {
            return;
        }
        DynamicObject material = null;
        // When the row material is itself a bd_material record, or its masterid is empty, material
        // stays null and a KDBizException stops the operation.
        if (!"bd_material".equals(stockMaterial.getDataEntityType().getName())) {
            material = stockMaterial.getDynamicObject("masterid");
        }
        if (material == null) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "元数据配置有误：物料策略需引用物料【启用辅助属性 /isuseauxpty】属性",
                            "ManuFactureorderInWarehsBillEdit_12", "scmc-im-formplugin"));
        }

        // 是否启用辅助属性
        boolean isUseAuxpty = material.getBoolean("isuseauxpty");
        view.setEnable(isUseAuxpty, index, new String[] {"auxpty"});
        // 辅助计量单位
        DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
        // qtyunit2nd is editable only when the material master defines an auxiliary unit.
        view.setEnable(unit2nd != null, index, new String[] {"qtyunit2nd"});
        // 是否启用批号
        boolean enableLot = stockMaterial.getBoolean("enablelot");
        view.setEnable(enableLot, index, new String[] {"lotnumber"});

        // Location stays disabled when the row has no warehouse.
        boolean isopenlocation = false;
        // 是否启用仓位
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        if (warehouse != null) {
            isopenlocation = warehouse.getBoolean("isopenlocation");
        }
        view.setEnable(isopenlocation, index, new String[] {"location"});
        // 是否启用保质期
        boolean isEnableShelfLife = stockMaterial.getBoolean("enableshelflifemgr");
        view.setEnable(isEnableShelfLife, index, new String[] {"producedate"});
        view.setEnable(isEnableShelfLife, index, new String[] {"expirydate"});
    }

    /**
     * Applies one flag to material, product type, work order, tracking number and configured code
     * on one row; setCellEnable calls it with false for rows not added by hand.
     */
    private void setControlState(Boolean flag, int index) {
        this.getView().setEnable(flag, index, new String[] {"material", "producttype", "manubill", "tracknumber",
                "configuredcode"
        });
    }

    /**
     * afterAddRow:(新增行事件触发). <br/>
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Every row added to billentry gets the settlement org derived once from the header
        // production org; without a production org, the rows get none.
        String entityName = e.getEntryProp().getName();
        // 结算组织通过单头生产组织带出
        if ("billentry".equals(entityName)) {
            DynamicObject obj = (DynamicObject) this.getModel().getValue(HEADER_PRODUCTIONORG);
            if (!this.isNull(obj)) {
                Long settleOrgId = getSettleOrgIdByMftOrg(obj.getLong("id"));
                for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                    // 行索引
                    int rowIndex = rowDataEntity.getRowIndex();
                    this.getModel().setValue("entrysettleorg", settleOrgId, rowIndex);
                }
            }
        }
    }

    /**
     * beforeDeleteRow:(控制行中的删除). <br/>
     * 已倒冲的分录不允许删除。
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        // 查询单据 参数用的分录id
        Set<Long> entryIds = new HashSet<Long>(16);

        // Only rows whose id passes isNotEmptyId are checked against issue bills; other rows never
        // block deletion.
        for (int rowIndex : rowIndexs) {
            DynamicObject entry = getModel().getEntryRowEntity("billentry", rowIndex);
            Long entryId = entry.getLong("id");
            if (MDCDyObjUtil.isNotEmptyId(entryId)) {
                entryIds.add(entryId);
            }
        }
        if (!entryIds.isEmpty()) {
            // 获取分录对应的倒冲领料单信息
            Map<Long, Map<String, Object>> dataMap = getOutDataMap(entryIds);

            List<String> errMsgLs = new ArrayList<String>(16);
            for (int rowIndex : rowIndexs) {
                DynamicObject entry = getModel().getEntryRowEntity("billentry", rowIndex);
                Long entryId = entry.getLong("id");
                if (MDCDyObjUtil.isNotEmptyId(entryId)) {
                    Map<String, Object> data = dataMap.get(entryId);
                    if (data != null) {
                        String msg = String.format(
                                ResManager.loadKDString("第[%1$s]行分录，已经倒冲,"
                                                + "倒冲领料单编号[%2$s]，不允许删除",
                                        "ManuFactureorderInWarehsBillEdit_19", "scmc-mm-mdc"),
                                rowIndex + 1, data.get("outBillNo"));
                        errMsgLs.add(msg);
                    }
                }
            }
            // Any blocked row cancels the whole deletion, so no selected row is removed; all
            // messages are joined by newlines into one tip.
            if (!errMsgLs.isEmpty()) {
                StringBuilder errSb = new StringBuilder();
                for (String errMsg : errMsgLs) {
                    errSb.append(errMsg).append("\n");
                }
                this.getView().showTipNotification(errSb.toString());
                e.setCancel(true);
            }
        }
    }

    /**
     *  获取生产领料单map.
     *
     * @param entryIds
     * @return Map
     */
    private Map<Long, Map<String, Object>> getOutDataMap(Set<Long> entryIds) {
        // Maps each source entry id to the id and bill number of an im_mdc_mftproorder bill whose
        // entry references it; when several bills reference the same entry, the last row read
        // wins.
        Map<Long, Map<String, Object>> dataMap = new HashMap<Long, Map<String, Object>>(16);// 分录id-生产领料单信息
        String algoKey = "query-" + "im_mdc_mftproorder";
        QFilter filter = new QFilter("billentry.srcbillentryid", QCP.in, entryIds);
        // try-with-resources closes the DataSet whether reading finishes or throws.
        try (DataSet dataSet =
                     QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftproorder",
                             "id,billno,billentry.srcbillentryid", new QFilter[] {filter}, "");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<String, Object>(16);
                Long outBillId = row.getLong("id");
                String billNo = row.getString("billno");
                Long srcbillentryid = row.getLong("billentry.srcbillentryid");
                data.put("outBillId", outBillId);
                data.put("outBillNo", billNo);
                dataMap.put(srcbillentryid, data);
            }
        }
        return dataMap;
    }

    /**
     * 锁定已倒冲分录行的字段.
     */
    private void lockBfRow() {

        // 查询单据 参数用的分录id
        Set<Long> entryIds = new HashSet<Long>(16);
        // Locks the listed fields on each row that a backflush issue bill references and leaves
        // other rows alone; nothing is unlocked here.
        DynamicObjectCollection entryColl = getModel().getEntryEntity("billentry");
        for (DynamicObject entry : entryColl) {
            Long entryId = entry.getLong("id");
            if (MDCDyObjUtil.isNotEmptyId(entryId)) {
                entryIds.add(entryId);
            }
        }
        if (!entryIds.isEmpty()) {
            // 锁定字段
            List<String> lockFields = new ArrayList<String>(16);
            lockFields.add("material");
            lockFields.add("auxpty");
            lockFields.add("producttype");
            lockFields.add("qualitystatus");
            lockFields.add("manubill");
            lockFields.add("producedept");
            lockFields.add("shift");
            lockFields.add("qty");
            lockFields.add("lotnumber");
            lockFields.add("producedate");
            lockFields.add("ecostcenter");
            lockFields.add("expirydate");
            lockFields.add("warehouse");
            lockFields.add("location");
            lockFields.add("outinvtype");
            lockFields.add("outinvstatus");
            lockFields.add("outowner");
            lockFields.add("outkeeper");
            lockFields.add("invtype");
            lockFields.add("invstatus");
            lockFields.add("owner");
            lockFields.add("keeper");
            lockFields.add("configuredcode");
            lockFields.add("tracknumber");
            lockFields.add("project");
            lockFields.add("price");
            lockFields.add("amount");
            lockFields.add("workcenterid");
            lockFields.add("workcenter");
            lockFields.add("downreturnqty");
            lockFields.add("entrycomment");

            // 获取分录对应的倒冲领料单信息
            Map<Long, Map<String, Object>> dataMap = getOutDataMap(entryIds);
            for (DynamicObject entry : entryColl) {
                Long entryId = entry.getLong("id");
                if (MDCDyObjUtil.isNotEmptyId(entryId)) {
                    Map<String, Object> data = dataMap.get(entryId);
                    if (data != null) {
                        // 已经倒冲,不允许修改
                        int seq = entry.getInt("seq");
                        // The grid index is taken as seq minus one, so seq 3 locks row index 2;
                        // this relies on seq matching the row's position.
                        this.getView().setEnable(false, seq - 1,
                                lockFields.toArray(new String[0]));
                    }
                }
            }
        }
    }
}
