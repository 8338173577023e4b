/*
 * Save operation plugin for other inbound bills: it adds the bill creation type and the entry seq,
 * gift flag, price and amount to the loaded fields and registers OtherInbillSaveValidator for the
 * save.
 */
package kd.scmc.im.opplugin.inbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.validator.inbill.OtherInbillSaveValidator;

/**
 * @Description 其他入库单保存服务端插件
 */
public class OtherInBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.ispresent");
        e.getFieldKeys().add("billentry.price");
        e.getFieldKeys().add("billentry.amount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 保存校验
        e.addValidator(new OtherInbillSaveValidator());
    }

}
