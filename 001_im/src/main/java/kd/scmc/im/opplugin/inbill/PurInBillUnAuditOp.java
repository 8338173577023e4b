/*
 * Handles unaudit of purchase inbound bills. Before the transaction, direct-transport inbound
 * bills have their linked direct-transport sale outbound bills deleted. Inbound bills whose
 * deletion failed are removed from the valid set, and the operation is cancelled when no bill
 * remains. If the operation is not cancelled, the AP un-verify service is invoked for the bills.
 * In beginOperationTransaction, each entry's return, pricing and VMI settlement quantities and
 * their remaining counterparts are zeroed. After the transaction, a base quantity check runs over
 * the bills.
 */
package kd.scmc.im.opplugin.inbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.directTran.HandleResult;
import kd.scmc.im.business.helper.directTran.InvDirectTranHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillHelper;
import kd.scmc.im.consts.InvschemeConsts;

public class PurInBillUnAuditOp extends AbstractOperationServicePlugIn {
    protected final static Log logger = LogFactory.getLog(PurInBillUnAuditOp.class);

    /**
     * Entry-level source bill id on the sale outbound bill; it links a sale outbound bill back to
     * its purchase inbound bill. It serves both as a query filter and as a loaded column.
     */
    private static final String SALEOUTBILL_SRCBILLID_COLNAME = "billentry.srcbillid";
    /**
     * Columns loaded for each matched sale outbound bill; billno feeds the failure message and the
     * source bill id maps a failed deletion back to its inbound bill.
     */
    private static final List<String> SALEOUTBILL_SELECT_COLS = Arrays.asList("id",
            "billno",
            "billstatus",
            "supplytrans",
            "invscheme",
            SALEOUTBILL_SRCBILLID_COLNAME);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("supplytrans");
        //退货数量
        e.getFieldKeys().add("returnqty");
        e.getFieldKeys().add("returnbaseqty");
        //剩余可退货数量
        e.getFieldKeys().add("remainreturnqty");
        e.getFieldKeys().add("remainreturnbaseqty");
        //剩余可计价数量
        e.getFieldKeys().add("remainjoinpriceqty");
        e.getFieldKeys().add("remainjoinpricebaseqty");
        //已计价数量
        e.getFieldKeys().add("joinpriceqty");
        e.getFieldKeys().add("joinpricebaseqty");
        //已核销和未核销
        e.getFieldKeys().add("verifyqty");
        e.getFieldKeys().add("verifybaseqty");
        e.getFieldKeys().add("unverifyqty");
        e.getFieldKeys().add("unverifybaseqty");
        //寄售结算相关数量
        e.getFieldKeys().add("vmisettleqty");
        e.getFieldKeys().add("vmisettlebaseqty");
        e.getFieldKeys().add("vmiremainsettleqty");
        e.getFieldKeys().add("vmiremainsettlebaseqty");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Unlike submit, the remaining quantities are zeroed here as well, so after this step
        // every entry reports nothing left to return, price or settle.
        super.beginOperationTransaction(e);

        DynamicObject[] bills =  e.getDataEntities();

        for(DynamicObject bill : bills){
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for(DynamicObject entry : entrys){
                //退货数量
                entry.set("returnqty", BigDecimal.ZERO);
                entry.set("returnbaseqty", BigDecimal.ZERO);
                //剩余可退货数量
                entry.set("remainreturnqty", BigDecimal.ZERO);
                entry.set("remainreturnbaseqty", BigDecimal.ZERO);

                //剩余可计价数量
                entry.set("remainjoinpriceqty", BigDecimal.ZERO);
                entry.set("remainjoinpricebaseqty", BigDecimal.ZERO);

                //已计价数量
                entry.set("joinpriceqty", BigDecimal.ZERO);
                entry.set("joinpricebaseqty", BigDecimal.ZERO);

                //vmi结算数量
                entry.set("vmisettleqty",BigDecimal.ZERO);
                entry.set("vmisettlebaseqty",BigDecimal.ZERO);
                entry.set("vmiremainsettleqty",BigDecimal.ZERO);
                entry.set("vmiremainsettlebaseqty",BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Deletion of the linked sale outbound bills runs first and may shrink the valid bills or
        // cancel the operation; the AP call below runs only when the operation was not cancelled.
        super.beforeExecuteOperationTransaction(e);
        // 删除直运采购入库单对应直运销售出库单
        delDirectTransSaleOutBill(e);
        if (e.isCancel()) return;

        DynamicObject[] bills = e.getDataEntities();
        //调用AP反核销
        this.apAutoVerify(bills);
    }

    /**
     * Returns without any call when the AP application is not present. The key array has one slot
     * per bill: logistics bills leave a null in their slot and every other bill puts its primary
     * key there. The array is passed with TRUE to the unAutoVerify method of the fi/ap
     * apautoverify service.
     */
    private void apAutoVerify(DynamicObject[] bills) {
        logger.info("PurInBillUnAuditOp:判断是否启用AP应用，是否调用反核销接口");
        //判断是否有启用AP
        if (!MetaDataHelper.isBizAppExistAp()) {
            return;
        }

        Object[] billpks =  new Object[bills.length];
        for(int i = 0; i< bills.length; i++){
            DynamicObject bill = bills[i];
            boolean isLogisticsBill = LogisticsBillHelper.isLogisticsBill(bill);
            if(!isLogisticsBill){
                billpks[i] = bill.getPkValue();
            }
        }
        DispatchServiceHelper.invokeBizService("fi", "ap", "apautoverify",
                "unAutoVerify", new Object[]{billpks, Boolean.TRUE});
        logger.info(String.format("PurInBillUnAuditOp:调用AP，%s unAutoVerify接口完毕",Arrays.toString(billpks)));
    }

    /**
     * Splits the valid bills into direct-transport inbound bills and all others. It deletes the
     * sale outbound bills linked to the direct-transport ones, rebuilds the valid list from the
     * bills that still pass, and cancels the operation when none pass.
     */
    private void delDirectTransSaleOutBill(BeforeOperationArgs e){
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();

        Map<Long,ExtendedDataEntity> directTranPurInMaps = new HashMap<>();
        List<String> errSaleOutBillNos = new ArrayList<>();

        for (ExtendedDataEntity entity : e.getValidExtDataEntities()) {
            DynamicObject bill = entity.getDataEntity();
            // 如果是直运采购入库单
            if(InvDirectTranHelper.isSupplyTrans(bill)) {
                // Keyed by inbound primary key, so a failed sale outbound deletion can remove its
                // inbound bill through srcbillid.
                directTranPurInMaps.put((Long)bill.getPkValue(),entity);
            }else{
                passDataEntitys.add(entity);
            }
        }
        if (!directTranPurInMaps.isEmpty()) { // 查询采购入库单id对应的销售出库单
            // Loads only sale outbound bills with the direct-transport sale-out inventory scheme
            // whose entry source id is one of the direct-transport inbound ids.
            DynamicObject[] salOutBills = BusinessDataServiceHelper.load("im_saloutbill",
                    String.join(",", SALEOUTBILL_SELECT_COLS),
                    new QFilter("invscheme", "=",InvschemeConsts.INVSCHEM_DIRECTTRAN_SALE_OUT)
                            .and(new QFilter(SALEOUTBILL_SRCBILLID_COLNAME, "in", directTranPurInMaps.keySet())).toArray());
            if (salOutBills != null && salOutBills.length > 0) {

                Set<Long> directTranSaleoutIds = new HashSet<>(salOutBills.length);
                for (DynamicObject salOutBill: salOutBills) {
                    directTranSaleoutIds.add((Long)salOutBill.getPkValue());
                }

                // If any matched sale outbound bill has downstream bills, the whole unaudit is
                // stopped with an exception before any deletion is attempted.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(
                        "im_saloutbill",
                        directTranSaleoutIds.stream().toArray(Long[]::new));
                if (!targetBills.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("直运采购入库单对应的直运销售出库单存在下游单据,不允许反审核","PurInBillUnAuditOp_2","scmc-im-opplugin")));
                }

                for (DynamicObject salOutBill : salOutBills) {
                    // The source id on the first entry tells which inbound bill this sale outbound
                    // bill belongs to.
                    Long srcBillId = salOutBill.getDynamicObjectCollection("billentry").get(0).getLong("srcbillid");
                    HandleResult result = InvDirectTranHelper.deleteSaleOutBill(salOutBill);
                    // A failed deletion drops its inbound bill from the map so it is not added
                    // back to the valid set, and records the sale outbound number. For example,
                    // with inbound bills A and B where B's deletion fails, only A and the
                    // non-direct bills pass on.
                    if (! result.isSuccess()) {
                        directTranPurInMaps.remove(srcBillId);
                        errSaleOutBillNos.add(salOutBill.getString("billno"));
                        logger.info("PurInBillUnAuditOp.delDirectTransSaleOutBill:" + result.getMsg());
                    }
                }
            }
        }

        String errMsg;
        // Adds back the direct-transport bills whose sale outbound deletion succeeded or that had
        // no matching sale outbound bill.
        if (! directTranPurInMaps.isEmpty())
            passDataEntitys.addAll(directTranPurInMaps.values());

        // The valid list is rebuilt from passDataEntitys, so bills dropped above take no further
        // part in the operation.
        e.getValidExtDataEntities().clear();
        if (errSaleOutBillNos.isEmpty()) {
            errMsg = "";
        } else {
            errMsg = String.format(ResManager.loadKDString("直运采购入库单对应的直运销售出库单%s反审核/删除失败","PurInBillUnAuditOp_3","scmc-im-opplugin"),
                    errSaleOutBillNos.toString());
        }

        // With no bill left, the operation is cancelled and the failure message is appended on a
        // new line after any existing cancel message. Otherwise the message, possibly empty, is
        // only logged.
        if (passDataEntitys.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(
                    (Objects.isNull(e.getCancelMessage()) ? "" : e.getCancelMessage() + "\n") + errMsg);
        } else {
            e.getValidExtDataEntities().addAll(passDataEntitys);
            logger.info("PurInBillUnAuditOp.delDirectTransSaleOutBill:" + errMsg);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        TraceSpan _span = Tracer.create("PurInBillUnAuditOp", "endOperationTransaction");
        Throwable _t = null;
        try {
            super.endOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            // Checks base quantities of the unaudited bills under this operation's key after the
            // transaction body.
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills,e.getOperationKey());
        } catch (Throwable ex) {
            _t = ex;
            throw ex;
        } finally {
            if (_span != null) {
                if (_t != null) {
                    try {
                        _span.close();
                    } catch (Throwable closeEx) {
                        _t.addSuppressed(closeEx);
                    }
                } else {
                    _span.close();
                }

            }
        }
    }
}
