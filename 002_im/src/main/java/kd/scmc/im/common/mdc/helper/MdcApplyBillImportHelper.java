package kd.scmc.im.common.mdc.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.mdc.applybill.MdcReturnApplyBillEditTplPlugin;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;

/**
 * 领退料申请单导入: after an apply bill is imported, its rows take their order information from
 * the order numbers imported.
 */
public final class MdcApplyBillImportHelper {

    private MdcApplyBillImportHelper() {
    }

    /**
     * Each row with an order number takes the order and component-list fields of the component
     * list of that order's first entry (orders as the plug-in narrows them); a number no order
     * has clears them.
     */
    public static void afterImportData(ImportDataEventArgs e, IDataModel model, IFormView view,
            MdcReturnApplyBillEditTplPlugin plugin) {
        DynamicObjectCollection rows = model.getEntryEntity("billentry");
        for (int row = 0; row < rows.size(); row++) {
            String orderno = rows.get(row).getString("orderno");
            // Rows with a blank order number keep their fields unchanged.
            if (StringUtils.isBlank(orderno)) {
                continue;
            }
            // The order must match the number and the order filter for this model. The plug-in's
            // extra filter narrows it further when there is one.
            QFilter filter = new QFilter("billno", "=", orderno);
            filter.and(MdcApplyBillUtils.getOrderQFilter(model));
            if (plugin.getExtQFilter() != null) {
                filter.and(plugin.getExtQFilter());
            }
            // Entity 0 is the order and entity 1 its component list. Each row costs up to two
            // loads.
            DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(model, 0),
                    "treeentryentity,treeentryentity.id", new QFilter[] {filter});
            DynamicObjectCollection entries = order == null ? null : order.getDynamicObjectCollection("treeentryentity");
            // stock is null when no order matches or the order has no tree entries. setStockInfo
            // receives that null as well.
            DynamicObject stock = entries == null || entries.isEmpty() ? null
                    : BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(model, 1),
                            "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                            new QFilter[] {new QFilter("orderentryid", "=", entries.get(0).getPkValue())});
            MdcApplyBillUtils.setStockInfo(stock, row, model);
        }
        // The view is refreshed once after all rows are set.
        view.updateView("billentry");
    }
}
