/*
 * Runs after purchase-in or sales-out bills are audited and, when the inventory-to-AP/AR call
 * parameter KC0005 is on, asks AP (purchase-in) or AR (sales-out) to auto-verify the audited bills
 * against their upstream bills of the same form. The audited bills are loaded and filtered first,
 * then pruned again by the per-organization write-off plan setting; the same list, edited in
 * place, is later passed to the remote service. Direct source bills are found through the BOTP
 * tracker. The call is skipped when no source entry has a non-zero unverified quantity. For
 * purchase-in only, sources already reconciled with collaborating suppliers are removed before the
 * AP call.
 */
package kd.scmc.im.mservice.event.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillHelper;

/**
 * 采购入库、销售出库审核时，核销应付、核销应收
 *
 */
public class InvInvokeWriteOffService {

    private static final Log logger = LogFactory.getLog(InvInvokeCalService.class);
    /**
     * Keyed by the organization primary key and filled lazily by isOpenAutoVerify, so bills of one
     * organization load the AP parameter once for the life of this instance.
     */
    private Map<Object, Object> apAutoVerifyParameterCache = new HashMap<>(8);
    private String formId;
    private String operate;
    private List<Object> pkIds;

    public InvInvokeWriteOffService(String formId, String operate, List<Object> pkIds) {
        this.formId = formId;
        this.operate = operate;
        this.pkIds = pkIds;
    }

    /**
     * Works only for the two stock bill forms and the audit operation, where the match on audit
     * ignores case; any other form or operation returns without querying anything.
     */
    public void invoke() {
        boolean isPurInOrSaleOutBill = "im_purinbill".equals(formId) || "im_saloutbill".equals(formId);
        boolean isAuditOp = "audit".equalsIgnoreCase(operate);
        if (!isPurInOrSaleOutBill || !isAuditOp) {
            return;
        }

        if (SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0005")) {
            autoVerify();
        } else {
            logger.info("库存与应收应付系统联用参数未启用,不调用应收应付的服务：" + formId + "|" + operate + "|" + pkIds);
        }
    }

    // 核销应付、核销应收
    private void autoVerify() {
        // The returned ArrayList is mutable because billIsWfPlan removes ids from it, and the
        // pruned list becomes the second argument of autoVerifyById.
        List<Long> curBillPksParam = getCurBillPksParamList();
        if (curBillPksParam.isEmpty()) {
            return;
        }

        billIsWfPlan(curBillPksParam);

        Long[] billIds = curBillPksParam.toArray(new Long[0]);
        // Maps each current bill id to its direct upstream rows; only rows whose table resolves to
        // the same entity number as formId are kept, e.g. a red purchase-in whose source is a blue
        // purchase-in.
        Map<Long, List<BFRow>> marsterIdBillRows = BFTrackerServiceHelper.findDirtSourceBills(formId, billIds);

        // 查找与当前单据同类型的直接源单
        ConvertDataService reader = new ConvertDataService();
        // A set, so several entries that point at the same source bill yield one id.
        Set<Long> sourcePurBillPks = new HashSet<>(billIds.length);
        for (List<BFRow> bfRows : marsterIdBillRows.values()) {
            for (BFRow row : bfRows) {
                BFRowId sId = row.getSId();
                // 查询来源单据
                String entityNumber = reader.loadTableDefine(sId.getTableId()).getEntityNumber();

                if (this.formId.equals(entityNumber)) {
                    sourcePurBillPks.add(sId.getBillId());
                }
            }
        }
        if (sourcePurBillPks == null || sourcePurBillPks.isEmpty()) {
            return;
        }

        // If every unverified quantity on the source entries is zero, nothing is left to verify
        // and no remote call is made.
        boolean isAllEntryEmpty = isAllEntryEmpty(sourcePurBillPks);
        if (isAllEntryEmpty) {
            return;
        }

        if ("im_purinbill".equals(formId)) {
            logger.info("采购入库单审核调用AP，AutoVerify接口开始");
            // filterBlueBill may empty the set, hence the check before calling AP; the sales-out
            // branch has no such filter.
            filterBlueBill(sourcePurBillPks);
            if (!sourcePurBillPks.isEmpty()) {
                DispatchServiceHelper.invokeBizService("fi", "ap", "purself", "autoVerifyById",
                        new Object[]{new ArrayList<>(sourcePurBillPks), curBillPksParam});
            }
            logger.info("采购入库单审核调用AP，AutoVerify接口结束");
        } else if ("im_saloutbill".equals(formId)) {
            logger.info("InvInvokeCalService:销售出库单审核调用应收核销接口开始");
            DispatchServiceHelper.invokeBizService("fi", "ar", "salself", "autoVerifyById",
                    new Object[]{new ArrayList<>(sourcePurBillPks), curBillPksParam});
            logger.info("InvInvokeCalService:销售出库单审核调用应收核销接口结束");
        }
    }

    // 排除组织启用了核销方案参数的单据，组织为0时排除全部单据
    private void billIsWfPlan(List<Long> curBillPksParam) {
        // Each row whose value is '1' contributes its organization id; one organization can show
        // up as several rows but the set keeps it once.
        String sql = "select fid,forgid from t_im_invdbparam where fkey = 'iswriteoffplan' and fvalue = '1'";
        DBRoute route = new DBRoute("scm");
        DataSet queryDataSet = DB.queryDataSet("InvInvokeWriteOffService", route, sql);
        Set<Long> orgSet = new HashSet<>(16);
        try {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                orgSet.add(row.getLong("forgid"));
            }
        } finally {
            queryDataSet.close();
        }
        if (orgSet.isEmpty()) {
            return;
        }
        if (orgSet.contains(0L)) {
            curBillPksParam.clear();
        }
        // Always true here because invoke already checked formId; bills are reloaded just to read
        // their organization.
        if ("im_purinbill".equals(formId) || "im_saloutbill".equals(formId)) {
            QFilter qFilter = new QFilter("id", "in", curBillPksParam);
            DynamicObject[] bills = BusinessDataServiceHelper.load(formId, "id,org", qFilter.toArray());
            for (DynamicObject bill : bills) {
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null) {
                    Long id = org.getLong("id");
                    if (orgSet.contains(id)) {
                        // Removes by value, not by index; bills without an organization are kept.
                        curBillPksParam.remove((Long) bill.getPkValue());
                    }
                }
            }
        }
    }

    /**
     * 当供应商开启供应商协同时，对应的蓝字采购入库单不自动核销
     * @param sourcePurBillPks 红字退料单上游蓝字入库ID
     */
    private void filterBlueBill(Set<Long> sourcePurBillPks) {
        // The collaboration filter applies only when the KC0004 call parameter is enabled;
        // otherwise all sources stay.
        if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0004")) {
            return;
        }
        DataSet bills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
                "id, supplier.issuppcolla as issuppcolla, billentry.id as entryid",
                new QFilter("id", "in", sourcePurBillPks).toArray(), "");
        Map<Long, List<Long>> billIdMap = new HashMap<>(sourcePurBillPks.size());
        Set<Long> unSuppcollaBill = new HashSet<>(sourcePurBillPks.size());
        // The query returns one row per entry. A non-collaborative bill is not filtered: none of
        // its entries go to billIdMap, so the reconciliation check never removes it.
        try {
            while (bills.hasNext()) {
                // Each row is one entry of a bill, so a bill id repeats once per entry; the first
                // non-collaborative row marks the whole bill and its later rows are skipped.
                Row bill = bills.next();
                Long billId = bill.getLong("id");
                if (unSuppcollaBill.contains(billId)) {
                    continue;
                }
                Boolean isSuppColla = bill.getBoolean("issuppcolla");
                // 如果不是供应商协同的，不进行过滤
                if (!isSuppColla) {
                    unSuppcollaBill.add(billId);
                    continue;
                }
                Long entryId = bill.getLong("entryid");
                // Holds only collaborative bills, mapping each bill id to all its entry ids; this
                // map is what the purchase service checks.
                List<Long> entryIds = billIdMap.computeIfAbsent(billId, k -> new ArrayList<>(8));
                entryIds.add(entryId);
            }
        } finally {
            bills.close();
        }

        // Request payload: entity name, entry key and the bill-to-entry map built above.
        Map<String, Object> validatorInfo = new HashMap<>(8);
        validatorInfo.put("entityName", "im_purinbill");
        validatorInfo.put("entryKey", "billentry");
        validatorInfo.put("billIds", billIdMap);
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "scm", "pur", "ICancelVerifyService", "CanCancelVerify",
                new Object[]{validatorInfo});
        // Ids are dropped only when succed is false and data is non-empty. Example: sources {10,
        // 11}, reply succed=false with data {11: [...]} leaves {10} for AP.
        Boolean success = (Boolean) resultMap.get("succed");
        Map<Long, List<Long>> reconciliation = (Map<Long, List<Long>>) resultMap.get("data");
        if (!success && !reconciliation.isEmpty()) {
            logger.info("本次蓝字入库单准备核销单据：" + sourcePurBillPks);
            logger.info("以下蓝字入库单已对账，不自动核销：" + reconciliation.keySet());
            sourcePurBillPks.removeAll(reconciliation.keySet());
        }
    }

    /**
     * Every property read later from the current bills must be listed here: ischargeoff, org and
     * billno for the checks and logs, invscheme for the red check, and entry fields for
     * LogisticsBillHelper.
     */
    private String getVerifyFields() {
        List<String> verifyFields = new ArrayList<>(16);
        verifyFields.add("ischargeoff");
        verifyFields.add("org");
        verifyFields.add("invscheme");
        verifyFields.add("id");
        verifyFields.add("billno");
        verifyFields.add("billentry.id");
        verifyFields.add("billentry.logisticsbill");
        verifyFields.add("billentry.unverifyqty");
        return String.join(",", verifyFields);
    }

    /**
     * 判断源单分录的未核销数量是否全部为零
     *
     * @param sourcePurBillPks 源单ID
     * @return 未核销数量全部为零时返回true
     */
    private boolean isAllEntryEmpty(Set<Long> sourcePurBillPks) {
        QFilter qf = new QFilter("id", "in", sourcePurBillPks);
        DynamicObject[] sourceBillObject = BusinessDataServiceHelper.load(formId, "id,billentry.unverifyqty",
                qf.toArray());
        // A single non-zero entry, positive or negative, makes the result false; no loaded bills
        // or bills with no entries give true.
        boolean isAllEntryEmpty = true;
        for (DynamicObject bill : sourceBillObject) {
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryList) {
                BigDecimal unVerifyQty = entry.getBigDecimal("unverifyqty");
                if (unVerifyQty.compareTo(BigDecimal.ZERO) != 0) {
                    isAllEntryEmpty = false;
                }
            }
        }
        return isAllEntryEmpty;
    }

    /**
     * 获取当前账单参数
     *
     * @return 当前账单参数
     */
    private List<Long> getCurBillPksParamList() {
        // A bill is kept only when it passes the auto-verify or red check, is not a charge-off
        // bill and is not a logistics bill; e.g. a red sales-out bill with ischargeoff true is
        // dropped.
        QFilter qFilter = new QFilter("id", "in", this.pkIds);
        DynamicObject[] curBills = BusinessDataServiceHelper.load(this.formId, getVerifyFields(),
                qFilter.toArray());
        List<Long> curBillPksParam = new ArrayList<>(curBills.length);
        for (int i = 0; i < curBills.length; i++) {
            DynamicObject curBill = curBills[i];
            boolean isAutoVerifyOrRedBill = getAutoVerifyOrRedBill(curBill);
            boolean isChargeOff = curBill.getBoolean("ischargeoff");
            boolean isLogisticsBill = LogisticsBillHelper.isLogisticsBill(curBill);
            if (isAutoVerifyOrRedBill && !isChargeOff && !isLogisticsBill) {
                curBillPksParam.add(curBill.getLong("id"));
            }
        }
        return curBillPksParam;
    }

    /**
     * 采购入库单判断是否自动核销，其他单据判断是否为红字单据
     *
     * @param curBill 当前单据
     * @return 判断结果
     */
    private boolean getAutoVerifyOrRedBill(DynamicObject curBill) {
        if ("im_purinbill".equals(formId)) {
            // 是否自动核销
            return isOpenAutoVerify(curBill);
        } else {
            // 是否为红字单据
            return isRedBill(curBill);
        }
    }

    /**
     * Returns false only when the loaded parameter equals the string "1"; null or any other value
     * keeps the default true.
     */
    private boolean isOpenAutoVerify(DynamicObject dynamicObject) {
        boolean isOpenAutoVerify = true;
        DynamicObject org = (DynamicObject) dynamicObject.get("org");
        Object orgid = org.getPkValue();
        String billNo = dynamicObject.getString("billno");
        AppParam appParam = new AppParam();
        appParam.setAppId("=9Q86DR2P+Q");
        appParam.setOrgId(Long.valueOf(orgid.toString()));
        // The cache is keyed by the raw primary key object, while the parameter request uses it
        // converted to Long.
        Object autoVerifyParam = this.apAutoVerifyParameterCache.get(orgid);
        if (autoVerifyParam == null) {
            autoVerifyParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "puriniswithbluedocauto");
            this.apAutoVerifyParameterCache.put(orgid, autoVerifyParam);
        }
        if ("1".equals(autoVerifyParam)) {
            isOpenAutoVerify = false;
            logger.info("采购入库单审核操作:【" + org.get("number") + "】组织未开启和蓝单自动核销，" + billNo + "不调用反核销接口");
        }
        return isOpenAutoVerify;
    }

    /**
     * An inventory scheme whose business direction is "1" counts as red; the bill's invscheme must
     * be set, as it is dereferenced directly.
     */
    private boolean isRedBill(DynamicObject bill) {
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        String bizDirection = invScheme.getString("bizdirection"); // 业务方向
        return "1".equals(bizDirection);
    }

}
