/*
 * Guards the copy button on the other-outbound bill list and adds options to submit. When copy is
 * clicked with rows selected, it looks up the first selected row's business type by bill number
 * and cancels the click for type number "380". Then, if exactly one row is selected, it loads that
 * row's charge-off flag and cancels for charge-off bills. Before a submit operation it stores a
 * JSON list of two business-type IDs, plus the field name "biztype", as option variables on the
 * operation.
 */
package kd.scmc.im.formplugin.outbill;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.ImBillListPlugin;
import kd.scmc.im.utils.FormUtils;

/**
 * 其他出库单列表插件
 *
 */
public class OtherOutBillListPlugin extends ImBillListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the copy toolbar item so that beforeItemClick is raised for it.
        addItemClickListeners("tblcopy"); // 复制
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Checks run only for the copy item with at least one selected row; other items and empty
        // selections pass through.
        if ("tblcopy".equals(itemKey) && (selectedRows != null) && (!selectedRows.isEmpty())) {
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            String billNo = listSelectedRow.getBillNo();
            // Only the first selected row is looked up, by bill number, and only the business type
            // number field is loaded from cache.
            DynamicObject bill =
                BusinessDataServiceHelper.loadSingleFromCache("im_otheroutbill", "biztype.number",
                    new QFilter("billno", "=", billNo).toArray());
            Object bizType = bill.get("biztype.number");

            if ("380".equals(bizType)) {
                // 计量尾差调整生成的其他出库单不允许复制，请重新选择
                this.getView().showErrorNotification(ResManager.loadKDString("计量尾差调整生成的其他出库单不允许复制，请重新选择。",
                    "MeasureDeviationAdjust_2", "scmc-im-report", new Object[0]));
                // Execution continues after cancelling, so the charge-off check below still runs.
                evt.setCancel(true);
            }

            Object[] pks = selectedRows.getPrimaryKeyValues();
            // The charge-off check applies only when exactly one row is selected; with several
            // rows, only the first row's business type is checked.
            if (pks.length == 1) {

                String entityName = billList.getEntityType().getName();
                // Loads just the ischargeoff field by primary key from the list's own entity type.
                DynamicObject billCa =
                    BusinessDataServiceHelper.loadSingle(pks[0], entityName, "ischargeoff");

                boolean isCaBill = billCa.getBoolean("ischargeoff");
                if (isCaBill) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("冲销单据不允许复制。",
                            "ImBillEditPlugin_33", "scmc-im-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 提交时指定不检查的业务类型
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("submit".equals(opKey)) {
            FormOperate operate = (FormOperate) args.getSource();
            // The two IDs are serialized to JSON for variable notcheck_others_biztype, and the
            // companion variable holds the field name biztype.
            List<Long> list = Arrays.asList(688865858117916672L, 1037688326724870144L);
            operate.getOption().setVariableValue("notcheck_others_biztype",
                SerializationUtils.toJsonString(list));
            operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
        }
    }

}
