/*
 * Registers OmInCmplBillSaveOrSubmitOpValidator on this bill's save or submit operation, after
 * asking the platform to load the entry collection and the keys listed.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmInCmplBillSaveOrSubmitOpValidator;

/**
 * 入库单保存提交操作插件
 *
 *
 */
public class OmInCmplBillSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Key of the entry collection, requested whole below.
     */
    private static final String KEY_BILLENTRY = "billentry";

    /**
     * 准备操作字段.
     * 
     * @param e 运行参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the entry collection is named by its collection key; the other keys are given
        // without a billentry. prefix.
        e.getFieldKeys().add(KEY_BILLENTRY);
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");

    }

    /**
     * 添加保存提交操作校验插件
     * 
     * @param args 添加验证器参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new OmInCmplBillSaveOrSubmitOpValidator());

    }

}
