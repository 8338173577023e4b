/*
 * Limits the list to records whose bill type's form id equals the RETURN_ORDER name, by setting
 * that single condition as the list's core filter in setFilter. Before an operation started from
 * the list runs, beforeDoOperation reads the operation key and, for unaudit, sets the option
 * variable ismanual to true.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;

/**
 * <p>
 * 生产退料单 list form
 *
 */
public class MftReqOutReturnListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 在核心过滤中过滤单据类型(只能查出自己维护的单据类型的数据)
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("billtype.billformid", "=", BillTypeEnum.RETURN_ORDER.getName()));
        e.setBasedataCoreQFilters(qFilters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 列表的操作按钮
        FormOperate operate = (FormOperate) args.getSource(); // 触发按钮事件
        String operateKey = operate.getOperateKey(); // 点击的是那个按钮
        
 		//若是反审核
        if ("unaudit".equals(operateKey)) {
			//改变原生：弹窗选择 true 手动反审核 false 自动反审核
			operate.getOption().setVariableValue("ismanual", "true");
        }
    }

}
