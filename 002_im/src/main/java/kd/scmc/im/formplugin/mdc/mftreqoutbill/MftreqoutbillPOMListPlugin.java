/*
 * Limits the list to records whose bill type's form id equals the PRO_ORDER name and adjusts
 * options of operations started from the list. Operations whose key matches the SAVE, SUBMIT,
 * UN_SUBMIT, AUDIT or UN_AUDIT names of OperateEnum run with the option variable batchop_batchsize
 * set to 1000. The operation key unaudit also gets ismanual set to true.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;

/**
 * <p>
 * 生产领料单 list form
 *
 */
public class MftreqoutbillPOMListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //在核心过滤中过滤单据类型(只能查出自己维护的单据类型的数据)
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("billtype.billformid", "=", BillTypeEnum.PRO_ORDER.getName()));
        e.setBasedataCoreQFilters(qFilters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 列表的操作按钮
        FormOperate operate = (FormOperate) args.getSource(); // 触发按钮事件
        String operateKey = operate.getOperateKey(); // 点击的是那个按钮

        // Operation keys are compared with these enum names; any other key keeps its default batch
        // size.
        Set<String> op = Sets.newHashSet(
                OperateEnum.SAVE.getName(),
                OperateEnum.SUBMIT.getName(),
                OperateEnum.UN_SUBMIT.getName(),
                OperateEnum.AUDIT.getName(),
                OperateEnum.UN_AUDIT.getName());
        if (op.contains(operateKey)) {
            operate.getOption().setVariableValue("batchop_batchsize", "1000");
        }
		//若是反审核
        if ("unaudit".equals(operateKey)) {
			//改变原生：弹窗选择 true 手动反审核 false 自动反审核
			operate.getOption().setVariableValue("ismanual", "true");
        }
    }

}
