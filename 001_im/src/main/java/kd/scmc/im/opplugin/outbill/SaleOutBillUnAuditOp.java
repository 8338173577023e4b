/*
 * On unaudit of a sales outbound bill, it undoes post-audit work in three stages. Before the
 * transaction, if MetaDataHelper.isBizAppExistAp() is true, it asks the receivables auto-verify
 * service to reverse verification for the non-logistics bills. Inside the transaction,
 * dealQtyField zeroes the returned, priced and confirmed quantity pairs and their remaining
 * counterparts on every entry. At the end of the transaction, when the channel-cloud call switch
 * is enabled, it asks the drp and occ services to delete delivery records. showErrorMsg turns any
 * failed synchronous reply into a KDBizException that lists the affected bill numbers.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 销售出库单反审核Op
 * 
 *
 */
public class SaleOutBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Shared logger for the progress and failure messages of the unverify and delivery-record
     * steps.
     */
    protected final static Log logger = LogFactory.getLog(SaleOutBillUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the quantity pairs that dealQtyField writes, together with other bill fields.
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("supplytrans");
        e.getFieldKeys().add("remainreturnqty");
        e.getFieldKeys().add("remainreturnbaseqty");
        e.getFieldKeys().add("remainjoinpriceqty");
        e.getFieldKeys().add("remainjoinpricebaseqty");
        e.getFieldKeys().add("returnqty");
        e.getFieldKeys().add("returnbaseqty");
        e.getFieldKeys().add("joinpriceqty");
        e.getFieldKeys().add("joinpricebaseqty");
        e.getFieldKeys().add("verifyqty");
        e.getFieldKeys().add("verifybaseqty");
        e.getFieldKeys().add("unverifyqty");
        e.getFieldKeys().add("unverifybaseqty");
        e.getFieldKeys().add("entrustverifyqty");
        e.getFieldKeys().add("entrustverifybaseqty");
        e.getFieldKeys().add("entrustunverifyqty");
        e.getFieldKeys().add("entrustunverifybaseqty");
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("joincfmqty");
        e.getFieldKeys().add("joincfmbaseqty");
        e.getFieldKeys().add("remaincfmqty");
        e.getFieldKeys().add("remaincfmbaseqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 应用存在时调用反核销接口
        logger.info("SaleOutBillUnAuditOp:判断反核销接口");
        if (MetaDataHelper.isBizAppExistAp()) {
            DynamicObject[] invBills = e.getDataEntities();
            // billpks keeps one slot per bill, in input order. A logistics bill leaves its slot
            // null rather than shrinking the array, so the service receives nulls for skipped
            // bills.
            Object[] billpks = new Object[invBills.length];
            for (int i = 0; i < invBills.length; i++) {
                DynamicObject invBill = invBills[i];
                // 物流账单不进行反核销
                boolean isLogisticsBill = LogisticsBillHelper.isLogisticsBill(invBill);
                if (!isLogisticsBill) {
                    billpks[i] = invBill.getPkValue();
                }

            }
            // The array and true are passed as the two arguments of unAutoVerify on the fi/ar
            // arautoverify service.
            DispatchServiceHelper.invokeBizService("fi", "ar", "arautoverify", "unAutoVerify",
                new Object[] {billpks, true});
            logger.info("SaleOutBillUnAuditOp:调用反核销接口");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        dealQtyField(bills);
    }

    private void dealQtyField(DynamicObject[] bills) {
        // Unlike submit, the verified and entrust quantities are not touched here. Only the
        // returned, priced and confirmed pairs and their remaining values are set to zero.
        for (final DynamicObject bill : bills) {
            // 分录
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (final DynamicObject entry : entrys) {
                // 初始化被退货数字段
                entry.set("returnbaseqty", BigDecimal.ZERO);
                entry.set("returnqty", BigDecimal.ZERO);
                // 初始化剩余退货数字段
                entry.set("remainreturnqty", BigDecimal.ZERO);
                entry.set("remainreturnbaseqty", BigDecimal.ZERO);
                // 初始化已入账物料往来数字段
                entry.set("joinpriceqty", BigDecimal.ZERO);
                entry.set("joinpricebaseqty", BigDecimal.ZERO);
                // 初始化剩余入账物料往来数字段
                entry.set("remainjoinpriceqty", BigDecimal.ZERO);
                entry.set("remainjoinpricebaseqty", BigDecimal.ZERO);
                // 初始化物料往来确认数量
                entry.set("joincfmqty", BigDecimal.ZERO);
                entry.set("joincfmbaseqty", BigDecimal.ZERO);
                // 初始化剩余物料往来确认数量
                entry.set("remaincfmqty", BigDecimal.ZERO);
                entry.set("remaincfmbaseqty", BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        deleteDeliveryRecord(e.getDataEntities());
    }

    /**
     * 销售出库单反审核发货通知-删除发货记录
     *
     * @param curBills
     *            当前单据
     * @throws KDBizException
     *             业务异常
     */
    @SuppressWarnings("unchecked")
    private void deleteDeliveryRecord(DynamicObject[] curBills) {
        // 渠道云未启用
        if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0002")) {
            return;
        }
        // billNoMap maps each bill id to its number, so error replies that carry only ids can
        // still name the bills.
        Map<Long, String> billNoMap = new HashMap<>(curBills.length);
        List<Long> billIds = new ArrayList<>(curBills.length);
        for (DynamicObject bill : curBills) {
            Long pk = bill.getLong("id");
            String billNo = bill.getString("billno");
            billIds.add(pk);
            billNoMap.put(pk, billNo);
        }
        logger.info("删除渠道云发货记录-开始:" + StringUtils.join(billIds, ","));
        // The drp reply is checked first. A failure throws before the occ step is reached, so no
        // occ call is made in that case.
        Map<Object, Object> result = (Map<Object, Object>)DispatchServiceHelper.invokeBizService("drp", "bbc",
            "BBCBosExtendService", "isSaloutbillUnaudit", new Object[] {billIds});
        showErrorMsg(result, billNoMap);

        // With the switch open, deletion is handed to ECServiceHelper with the id-to-number map,
        // and no reply is checked here. Otherwise the occ service is called directly with the ids,
        // and its reply is checked like the drp one.
        if (ECServiceSwitch.isOpened()) {
            CommonParam commonParam = CommonParam.valueOf(billNoMap);
            ECServiceHelper.execute("im_saleoutbill_unaudit", "delete_occ", "occ", "ocbsoc",
                "OCBSOCBosExtendEventualServiceImpl", commonParam);
        } else {
            Map<Object, Object> occResult = (Map<Object, Object>)DispatchServiceHelper.invokeBizService("occ",
                "ocbsoc", "OCBSOCBosExtendService", "isSaloutbillUnaudit", new Object[] {billIds});
            showErrorMsg(occResult, billNoMap);
            logger.info("删除全渠道云发货记录-结束");
        }
    }

    private void showErrorMsg(Map<Object, Object> result, Map<Long, String> billNoMap) {
        // A null or empty reply is treated as success.
        if (result == null || result.isEmpty()) {
            return;
        }
        // The reply is expected to hold a Boolean under result, the reason under msg, and an
        // Object array under billIds.
        Boolean isSuccess = (Boolean)result.get("result");
        if (!isSuccess) {
            StringBuilder errorMsg = new StringBuilder();
            String message = (String)result.get("msg");
            Object[] billIds = (Object[])result.get("billIds");
            errorMsg.append(
                ResManager.loadKDString("反审核失败，原因：", "SaleOutBillUnAuditOp_0", "scmc-im-opplugin", new Object[0]));
            errorMsg.append(message);
            errorMsg.append("[");
            for (int i = 0; i < billIds.length; i++) {
                Object billId = billIds[i];
                // Ids are matched through their string form, so a reply id of 101 finds the key
                // 101L whether it arrives as an Integer or a Long. Ids not in this batch are
                // skipped.
                String billNo = billNoMap.get(Long.valueOf(billId.toString()));
                if (StringUtils.isEmpty(billNo)) {
                    continue;
                }
                // A comma is added only when something already follows the opening bracket. For
                // example, bills A and B give [A,B], and no matches give [].
                if (errorMsg.charAt(errorMsg.length() - 1) != '[') {
                    errorMsg.append(",");
                }
                errorMsg.append(billNo);
            }
            errorMsg.append("]");
            logger.info("删除渠道云发货记录-失败" + errorMsg);
            // The exception aborts the operation with the built message.
            throw new KDBizException(errorMsg.toString());
        }
    }

}
