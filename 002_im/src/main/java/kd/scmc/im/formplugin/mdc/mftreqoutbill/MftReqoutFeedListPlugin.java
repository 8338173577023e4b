/*
 * Limits the list to records whose bill type's form id equals the FEED_ORDER name, by setting that
 * single condition as the core filter in setFilter.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;

public class MftReqoutFeedListPlugin extends AbstractListPlugin {
	
	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //在核心过滤中过滤单据类型(只能查出自己维护的单据类型的数据)
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("billtype.billformid", "=", BillTypeEnum.FEED_ORDER.getName()));
        e.setBasedataCoreQFilters(qFilters);
    }
}
