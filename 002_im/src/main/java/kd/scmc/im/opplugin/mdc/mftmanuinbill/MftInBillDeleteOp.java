/*
 * Operation plugin for deleting manufacturing inbound bills. It names the header and entry fields
 * to load for the bills being deleted, and registers MftInBillDeleteOpValidator to check those
 * bills before the delete goes ahead. The listed fields cover charge-off flags, business type and
 * inventory scheme, manufacturing order references, source and main bill references, quantities,
 * storage location and backflush status.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.opplugin.mdc.mftmanuinbill.validate.MftInBillDeleteOpValidator;

/**
 * 
 * <pre>
 * 生产入库单，删除
 * </pre>
 *
 */
public class MftInBillDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded onto the bills handed to this operation and its validator,
        // so any field the validator reads has to appear in this list.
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
        e.getFieldKeys().add("billentry.srcbillnumber");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.srcbillid");
        e.getFieldKeys().add("billentry.srcbillentryseq");
        e.getFieldKeys().add("billentry.srcbillentryid");
        e.getFieldKeys().add("billentry.mainbillnumber");
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.mainbillid");
        e.getFieldKeys().add("billentry.mainbillentryseq");
        e.getFieldKeys().add("billentry.mainbillentryid");
        e.getFieldKeys().add("productionorg");
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.backflushstatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This is the only validator this plugin adds; the delete relies on it for its checks.
        e.addValidator(new MftInBillDeleteOpValidator());
    }
}
