/*
 * Save operation plugin for inventory bills. It loads extra fields for each bill type, adds the
 * shared save validators, and adds a serial-number validator when the bills come from the
 * database. When the transaction begins, it fills an empty book date, stamps the last-update user
 * and time, and rejects imported bills whose import check reports errors. After the transaction it
 * syncs serial-number relations: it calls deleteSurplusRelation for bills saved before, or
 * generateSNByBotpPush for new ones, then copies serial numbers into the relation table. The
 * isFromDataBase field carries that choice from onAddValidators to
 * afterExecuteOperationTransaction.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.errorcode.InvBaseErrorCode;
import kd.scmc.im.validator.improt.BillTplImportHandle;
import kd.scmc.im.validator.improt.ImportHandleUnit;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.tpl.SerialNumberSaveValidator;

/**
 * @Description: 通用保存单据操作插件
 */
public final class BillTplSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Set from the first bill's state in onAddValidators. It stays true when the batch is empty,
     * and it decides the serial-number branch for the whole batch.
     */
    private boolean isFromDataBase = true;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 查询账务云字段前添加新字段，否则不生效
        InvBillConst.getSelectorListForAcc().forEach(field -> e.getFieldKeys().add(field));
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("stockindate");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("materialmasterid");
        String formId = billEntityType.getName();
        // The three listed purchase-side types load the supplier role fields. im_saloutbill loads
        // the customer role fields and inputamount, and im_purinbill and im_ospurinbill also load
        // inputamount.
        if ("im_purreceivebill".equals(formId) || "im_purinbill".equals(formId) || "im_ospurinbill".equals(formId)){
            e.getFieldKeys().add("supplier");
            e.getFieldKeys().add("providersupplier");
            e.getFieldKeys().add("invoicesupplier");
            e.getFieldKeys().add("receivesupplier");
        }
        if ("im_saloutbill".equals(formId)){
            e.getFieldKeys().add("customer");
            e.getFieldKeys().add("settlecustomer");
            e.getFieldKeys().add("payingcustomer");
            e.getFieldKeys().add("reccustomer");
            e.getFieldKeys().add("inputamount");
        }
        if("im_purinbill".equals(formId) || "im_ospurinbill".equals(formId)){
            e.getFieldKeys().add("inputamount");
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        BillTplBaseValidatorPlugin tplValidator =
                new BillTplBaseValidatorPlugin(e, "save", billEntityType.getName());
        tplValidator.validate();

        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        DynamicObject bill = dataEntities[0];
        // getFromDatabase is read only from the first bill, so a mixed batch of new and stored
        // bills follows the first bill's state.
        isFromDataBase = bill.getDataEntityState().getFromDatabase();
        if (isFromDataBase) {
            e.addValidator(new SerialNumberSaveValidator());
        }
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        DynamicObject[] invBills = e.getDataEntities();
        // A null entity array raises the bill-not-exists business error. An empty array passes
        // without error.
        if (invBills == null) {
            throw new KDBizException(InvBaseErrorCode.getBILL_NOT_EXISTS(), new Object[0]);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try (TraceSpan tracespan = Tracer.create("BillTplSaveOp", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();

            // An empty batch returns before any stamping or import checks.
            if (dataEntities.length == 0) {
                return;
            }
            MainEntityType dataEntityType = (MainEntityType)dataEntities[0].getDataEntityType();
            // The bookdate property is looked up once per batch; types without it skip
            // updateBookDate.
            IDataEntityProperty bookDateProp = dataEntityType.findProperty("bookdate");

            // 导入生成的单据
            List<DynamicObject> importData = new ArrayList<>();

            // When the option variable "breakLastEdit" is present, the existing lastupdateuser and
            // lastupdatetime are kept.
            boolean isBreakLastEdit = operateOption.containsVariable("breakLastEdit");
            for (DynamicObject dataEntity : dataEntities) {
                if (bookDateProp != null) {
                    updateBookDate(dataEntity, bookDateProp);
                }
                if (!isBreakLastEdit) {
                    dataEntity.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
                    dataEntity.set("lastupdatetime", new Date());
                }
                String billCreType = dataEntity.getString("billcretype");
                if ("1".equals(billCreType) || "3".equals(billCreType)) {// 导入
                    importData.add(dataEntity);
                }
            }
            if (importData.isEmpty()) {
                return;
            }
            // Only bills with billcretype "1" or "3" reach the import handler. All of its messages
            // are joined with CRLF into one KDBizException, which aborts the save.
            BillTplImportHandle improtHandle = ImportHandleUnit.getImportHandle(importData);
            List<String> errorMsg = improtHandle.getErrorMsg();
            if (errorMsg.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (String err : errorMsg) {
                sb.append(err).append("\r\n");
            }
            throw new KDBizException(sb.toString());

        }
    }

    /**
     * Fills bookdate only when it is empty. For example, if bookdate is null, it takes the biztime
     * value; if bookdate is already set, it stays unchanged.
     */
    private void updateBookDate(DynamicObject data, IDataEntityProperty bookDateProp) {
        Date bookDate = data.getDate(bookDateProp);
        if (bookDate == null) {
            data.set("bookdate", data.getDate("biztime"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        try (TraceSpan tracespan = Tracer.create("BillTplSaveOp", "afterExecuteOperationTransaction")) {
            DynamicObject[] entities = e.getDataEntities();
            if (entities == null || entities.length == 0) {
                return;
            }

            // ids collects the primary keys of non-virtual bills as strings. entryIds collects the
            // keys of their entries whose material has enableserial set.
            Set<Object> ids = new HashSet<Object>(16);
            Set<Object> entryIds = new HashSet<>(16);

            for (DynamicObject entity : entities) {
                if (!InvBillHelper.isVirtualBill(entity)) {
                    ids.add(entity.getPkValue().toString());
                    DynamicObjectCollection billentries = entity.getDynamicObjectCollection("billentry");
                    for (DynamicObject billentry : billentries) {
                        DynamicObject material = billentry.getDynamicObject("material");
                        if (material != null && material.getBoolean("enableserial")) {
                            entryIds.add(billentry.getPkValue().toString());
                        }
                    }
                }
            }

            // 已保存过的单据
            if (isFromDataBase) {
                // 删除该单据中没有使用的序列号关系
                String billtype = entities[0].getDynamicObjectType().getName();
                // For stored bills this call runs even when entryIds is empty, passing the bill
                // type, the bill ids and the serial-enabled entry ids.
                DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService", "deleteSurplusRelation",
                    new Object[] {billtype, ids, entryIds});
            } else {
                // 没有启用序列号的分录则不处理
                if (entryIds.size() == 0) {
                    return;
                }
                // For new bills the call is made only when at least one serial-enabled entry
                // exists, and it receives the full entity array, virtual bills included.
                DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService", "generateSNByBotpPush",
                    new Object[] {entities});
            }

            // 拷贝序列号信息到关系表
            if (entryIds.size() > 0) {
                // Serial numbers are copied from billentry into the relation table only when some
                // entry has a serial-enabled material.
                SerialNumberHelper.copySerialnumToRel(entities, "billentry");
            }

        }
    }

}
