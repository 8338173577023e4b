/*
 * Sets up the delete operation of this inbound bill. It asks the platform to load header fields
 * and entry fields covering manufacturing links, quantities, storage, source and main bill
 * references, the production organization and backflush status. It then registers
 * OmInBillDeleteOpValidator to run within the delete.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmInBillDeleteOpValidator;

/**
 * 入库单删除操作插件
 *
 *
 */
public class OmInBillDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * 准备操作字段.
     * 
     * @param e 运行参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is requested for loading onto the bills that this operation's
        // validators and later events receive; entry-level fields carry the billentry. prefix.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("ischargeoffed");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");

        e.getFieldKeys().add("billentry.manubill");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.manuentry");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.producttype");
        e.getFieldKeys().add("billentry.qualitystatus");
        e.getFieldKeys().add("billentry.material");

        e.getFieldKeys().add("billentry.receivalqty");
        e.getFieldKeys().add("billentry.receivedqty");
        e.getFieldKeys().add("billentry.qty");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");

        // 来源信息
        e.getFieldKeys().add("billentry.srcbillnumber");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.srcbillid");
        e.getFieldKeys().add("billentry.srcbillentryseq");
        e.getFieldKeys().add("billentry.srcbillentryid");
        // 主单信息
        e.getFieldKeys().add("billentry.mainbillnumber");
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.mainbillid");
        e.getFieldKeys().add("billentry.mainbillentryseq");
        e.getFieldKeys().add("billentry.mainbillentryid");

        //把组织字段加入prepareproperty
        e.getFieldKeys().add("productionorg");

        // The entry primary key and backflush status are requested here alongside the
        // manufacturing bill and entry ids.
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.backflushstatus");

    }

    /**
     * 添加删除操作校验插件
     * 
     * @param args 添加验证器参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The validator runs as part of this delete operation, against the bills loaded with the
        // fields above.
        args.addValidator(new OmInBillDeleteOpValidator());
    }

}
