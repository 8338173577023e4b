/*
 * List plugin for the records of bills grouped by push-down: clicking a record's bill number opens
 * the business bill stored on the clicked entry, read-only, in a new main tab. The list's own bill
 * form is never opened on row open, the delete button shows only in debug model, and the bgsetting
 * number and name F7 filters in the filter container are cleared before selection.
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.cal.common.helper.CalDebugModelHelper;

/**
 * 对应单据下推成组的关系的日志记录列表的事件
 *
 */
public class BizGroupRecordListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        // Only the billno hyperlink is handled here; clicks on other fields keep the behaviour
        // from super.
        if (!"billno".equals(fieldName)) {
            return;
        }
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The entry primary key, not the header id, tells which recorded business bill row was
        // clicked.
        Object entryid = billList.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
        // The entry's formid and bizbillid give the form to open and the primary key of the bill
        // to show in it.
        DynamicObject entry = QueryServiceHelper.queryOne("im_bgrecord", "entryentity.formid,entryentity.bizbillid",
                new QFilter("entryentity.id", "=", entryid).toArray());

        BillShowParameter sbillShowParameter = new BillShowParameter();
        sbillShowParameter.setFormId(entry.getString("entryentity.formid"));
        sbillShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        sbillShowParameter.setStatus(OperationStatus.VIEW);
        sbillShowParameter.setPkId(entry.get("entryentity.bizbillid"));
        this.getView().showForm(sbillShowParameter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Cancelling here means the record itself is never opened as a bill form from the list, so
        // the billno link is the way to open a bill.
        e.setCancel(true);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (CalDebugModelHelper.isDebugModel()) {
            // The delete button is shown only when the debug model is on and hidden otherwise.
            this.getView().setVisible(true, "bar_delete");
        } else {
            this.getView().setVisible(false, "bar_delete");
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        if ("bgsetting.number".equals(e.getFieldName()) || "bgsetting.name".equals(e.getFieldName())) {
            // Clearing the preset filters lets the bgsetting number or name F7 list every setting
            // without the default restrictions.
            e.getQfilters().clear();
        }
    }
}
