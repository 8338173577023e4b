/*
 * Prepares, checks and completes the submit operation for inventory bills that use the shared bill
 * template. onPreparePropertys makes sure the fields named in verifyFields and the accounting
 * selector fields are loaded on each bill. onAddValidators picks validators by bill entity name.
 * The framework then calls the lifecycle methods in order. Before the transaction, entry
 * quantities and warehouses passed as options are written back, and logistics bills and lots are
 * matched. Inside the transaction, dates and status are stamped, and business events and business
 * group records follow at its end. The serial number service runs last, after the transaction.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.asyncbizrule.enums.AsyncStatusEnum;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizGroupRecordHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillModel;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.errorcode.InvBaseErrorCode;
import kd.scmc.im.errorcode.InvHomePageErrorCode;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.general.LocationMustInputValidator;
import kd.scmc.im.validator.general.ServiceAttributeValidator;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * <pre>
 * 单据的基础模版提交操作插件
 * </pre>
 * 
 */
public final class BillTplSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 需要校验 & 其他后续操作需要的字段
     */
    private static Set<String> verifyFields = new HashSet<String>();

    static {
        // One static set shared by every instance and filled once when the class loads. Its keys
        // are added to the loaded fields in onPreparePropertys so that validators and later steps
        // can read them. Adding a key here affects every bill type that uses this plugin.
        verifyFields.add("warehouse");
        verifyFields.add("auditdate");
        verifyFields.add("asyncstatus");
        verifyFields.add("stockindate");
        verifyFields.add("lotnumber");
        verifyFields.add("isinitbill");
        verifyFields.add("isvirtualbill");
        verifyFields.add("operator");
        verifyFields.add("outoperator");
        verifyFields.add("material");
        verifyFields.add("unit2nd");
        verifyFields.add("qtyunit2nd");
        verifyFields.add("logisticsbill");
        verifyFields.add("invtype");// 单据库存类型
        verifyFields.add("outinvtype");// 单据转出库存类型
        verifyFields.add("ininvtype");// 单据转入库存类型
        verifyFields.add("billentry.seq");// 单据分录行号
        verifyFields.add("ownertype");
        verifyFields.add("owner");
        verifyFields.add("entrysettleorg");
        verifyFields.add("outownertype");
        verifyFields.add("outowner");
        verifyFields.add("settleorg");
        verifyFields.add("supplyowner");// 移库-供货方
        verifyFields.add("billentry_lk");// 关联单据分录
        verifyFields.add("billcretype");// 单据建单方式
        verifyFields.add("biztype");// 业务类型
        verifyFields.add("ischargeoff");
        verifyFields.add("ischargeoffed");
        verifyFields.add("kitproducttype");
    }

    /**
     * <pre>
     * 校验SQL执行查询时使用.
     * </pre>
     * 
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs)
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The accounting selector fields come first. The set then adds the submit-specific keys,
        // and duplicates between the two collections do no harm.
        e.getFieldKeys().addAll(InvBillConst.getSelectorListForAcc());
        e.getFieldKeys().addAll(verifyFields);
    }

    /**
     * <pre>
     * 增加校验器.
     * </pre>
     * 
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 库位必录校验（移库单除外）
        if (!"im_locationtransfer".equals(billEntityType.getName()))
            e.getValidators().add(new LocationMustInputValidator("warehouse", "location"));

        // 初始化单据不进行业务属性校验
        if (!"im_initbill".equals(billEntityType.getName())) {
            // Every entity except im_initbill gets the service attribute check. Separately, every
            // entity except im_locationtransfer gets the location-required check, keyed on the
            // "warehouse" and "location" fields.
            e.addValidator(new ServiceAttributeValidator());
        }

        // 添加模版的基础单据校验
        BillTplBaseValidatorPlugin tplValidator = new BillTplBaseValidatorPlugin(e, "submit",
                billEntityType.getName());
        // The shared template validator is built with the "submit" operation key and the current
        // entity name. validate() is then called while validators are still being added for this
        // operation.
        tplValidator.validate();
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The try-with-resources block closes the trace span however the method exits, including
        // when the KDBizException below is thrown.
        try (TraceSpan tranceSpan = Tracer.create("BillTplSubmitOp", "beforeExecuteOperationTransaction")) {
            super.beforeExecuteOperationTransaction(e);
            // 按操作参数传入的数量、仓库回写到分录
            Map<String, String> param = this.getOption().getVariables();
            // The "qty" and "warehouse" option values are JSON arrays matched to entry rows by
            // position. Item i of each array goes to billentry row i, and only the first valid
            // bill is touched. The warehouse array is read at the same indexes, so it must have at
            // least as many items as qty.
            if (param.get("qty") != null) {
                List<Object> nums = (List<Object>) SerializationUtils.fromJsonString(param.get("qty"), List.class);
                List<Object> whs = (List<Object>) SerializationUtils.fromJsonString(param.get("warehouse"), List.class);
                ExtendedDataEntity extDataEntity = e.getValidExtDataEntities().get(0);
                DynamicObjectCollection doc = extDataEntity.getDataEntity().getDynamicObjectCollection("billentry");
                // Each entry row needs exactly one quantity. For example, a bill with 3 rows and a
                // qty array of 2 items stops the submit with the "data not in step, refresh and
                // retry" error before any row is changed.
                if (doc.size() != nums.size()) {
                    // 数据不一致，请刷新单据后再试
                    throw new KDBizException(new InvHomePageErrorCode().getDATA_NOT_SHARE());
                }
                for (int i = 0; i < nums.size(); i++) {
                    DynamicObject entity = doc.get(i);
                    entity.set("qty", nums.get(i));
                    entity.set("warehouse", whs.get(i));
                }
            }

            // 出入库物流匹配
            DynamicObject[] invBills = e.getDataEntities();
            String formId = billEntityType.getName();
            // The array is copied into a list because matchLogisticsBill takes a List. The list is
            // sized to the bill count, and every bill being submitted is passed with the form id.
            List<DynamicObject> logisticsBills = new ArrayList<>(invBills.length);
            for (DynamicObject bill : invBills) {
                logisticsBills.add(bill);
            }
            LogisticsBillModel logisticsBillModel = LogisticsBillModel.getInstance();
            logisticsBillModel.matchLogisticsBill(formId, logisticsBills);

            // 批号主档模式下,匹配批号
            if (LotMainFileHelper.isUseLotMainFile()) {
                // Lot ids are matched to bills only when lot main-file mode is on. Otherwise lots
                // stay as entered.
                LotMainFileHelper.matchBillLotId(invBills, "submit");
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try (TraceSpan tranceSpan = Tracer.create("BillTplSubmitOp", "beginOperationTransaction")) {
            // This step runs inside the operation transaction, so the values set here are saved
            // with the submitted bills.
            DynamicObject[] invBills = e.getDataEntities();

            // 抽出单据日期 >> 业务日期
            CloseDateHelper.setBookdate2Biztime(billEntityType.getName(), e.getDataEntities());

            // 设置处理状态
            for (DynamicObject invBill : invBills) {
                // Each bill is marked FINISHED for async processing. It is also stamped with the
                // current user id and the current time as the last update.
                invBill.set("asyncstatus", AsyncStatusEnum.FINISHED.getValue());
                invBill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
                invBill.set("lastupdatetime", new Date());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try (TraceSpan tranceSpan = Tracer.create("BillTplSubmitOp", "endOperationTransaction")) {
            DynamicObject[] invBills = e.getDataEntities();

            // A null bill array is rejected with the "bill does not exist" error. An empty array
            // passes, and the code below then does nothing per bill.
            if (invBills == null) {
                throw new KDBizException(InvBaseErrorCode.getBILL_NOT_EXISTS());
            }

            // 执行事件触发，基础触发逻辑
            String operate = (String) operateMeta.get("type");
            // The operation type from the operation metadata, together with the form id and
            // options, chooses which business events are fired for these bills.
            String formId = billEntityType.getName();
            TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
            triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, this.getOption());

            // Business group records are created only in business group mode. Ids go into a set,
            // so a bill that appears twice yields one id. The flag passed is true.
            if (BizGroupRecordHelper.isBizGroupModel()) {
                Set<Long> invBillIds = new HashSet<>(16);
                for (DynamicObject invBill : invBills) {
                    Long id = invBill.getLong("id");
                    invBillIds.add(id);
                }
                // 创建业务组模式的记录
                BizGroupRecordHelper.createRecord(invBillIds, formId, true);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try (TraceSpan tranceSpan = Tracer.create("BillTplSubmitOp", "afterExecuteOperationTransaction")) {
            super.afterExecuteOperationTransaction(e);

            // 调用序列号服务
            SerialNumberHelper.operateCallSNSerivce(e.getDataEntities(), "submit");
        }
    }
}
