package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;

/**
 * 领退料申请单工具: the orders and component lists an apply bill's rows refer to, and its owners
 * and warehouses.
 */
public final class MdcApplyBillUtils {

    /** The fields of a row that name its order and component list. */
    private static final String[] STOCK_FIELDS = {"orderno", "orderid", "orderentryid", "mainbillentity", "mainbillid",
        "mainbillnumber", "tracknumber", "project"};

    private MdcApplyBillUtils() {
    }

    /**
     * The entity of the bill's orders (kind 0) or component lists (kind 1): the outsourcing ones
     * for material type C (finished goods, the outsourcing applies), else the production ones.
     */
    public static String getEntityName(IDataModel model, int kind) {
        // Only "C" picks the outsourcing entities; any other value, null included, gives the
        // production ones.
        boolean outsourcing = "C".equals(model.getValue("materialtype"));
        if (kind == 0) {
            return outsourcing ? "om_mftorder" : "pom_mftorder";
        }
        return outsourcing ? "om_mftstock" : "pom_mftstock";
    }

    /** The orders a row may name: audited orders of the bill's applying org. */
    public static QFilter getOrderQFilter(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        QFilter filter = new QFilter("billstatus", "=", "C");
        // Without an org the filter is on 0, not left open on org.
        filter.and(new QFilter("org", "=", org == null ? 0L : org.getPkValue()));
        return filter;
    }

    /**
     * Fills the row's order and component-list fields from a component list (its order number,
     * order and order entry ids, the list as main bill, track number and project); none clears
     * them.
     */
    public static void setStockInfo(DynamicObject stock, int row, IDataModel model) {
        if (stock == null) {
            for (String field : STOCK_FIELDS) {
                model.setValue(field, null, row);
            }
            return;
        }
        model.setValue("orderno", stock.get("orderno"), row);
        model.setValue("orderid", stock.get("orderid"), row);
        model.setValue("orderentryid", stock.get("orderentryid"), row);
        // The main bill entity is the loaded list's type name, so it follows whichever of
        // om_mftstock or pom_mftstock was loaded.
        model.setValue("mainbillentity", stock.getDynamicObjectType().getName(), row);
        model.setValue("mainbillid", stock.getPkValue(), row);
        model.setValue("mainbillnumber", stock.get("billno"), row);
        model.setValue("tracknumber", stock.get("tracknumber"), row);
        // The row's project comes from the list's bdproject.
        model.setValue("project", stock.get("bdproject"), row);
    }

    /** The owners of a stock org: the accounting orgs (view 10) related to it as an inventory org (view 05). */
    public static List<Object> getOwners(Long orgId) {
        // A new list, so callers may change it.
        return new ArrayList<>(OrgUnitServiceHelper.getFromOrgs("05", orgId, "10"));
    }

    /** The warehouses of the stock org whose initialisation is finished. */
    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        return WarehouseHelper.getAllFinishInitWarehouseIDs(orgId);
    }

    /** Whether the bill has no applying org; then it tells the user to fill it first. */
    public static boolean valOrgIsNull(IDataModel model, IFormView view) {
        // When true, callers should stop, since the user has already been told.
        if (model.getValue("org") == null) {
            view.showTipNotification("请先录入申请组织。");
            return true;
        }
        return false;
    }
}
