package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.service.InvSchemeService;

/**
 * 库存事务方案工具：按方案给分录带出库存类型/状态、货主与保管者类型，设置默认值与可录入
 */
public class InvSchemeHelper {

    /**
     * The in-side fields, in the order they are cleared and shown. Owner and keeper are included,
     * so a scheme that does not update inbound stock empties them along with their types.
     */
    private static final String[] IN_FIELDS = {"invtype", "invstatus", "ownertype", "owner", "keepertype", "keeper"};

    /**
     * The out-side counterpart of IN_FIELDS. Keep the two arrays parallel so both sides are
     * cleared and shown the same way.
     */
    private static final String[] OUT_FIELDS = {"outinvtype", "outinvstatus", "outownertype", "outowner",
        "outkeepertype", "outkeeper"};

    /**
     * The enabled inventory scheme of the bill type for the business type: among the schemes of
     * that bill form listing the business type, the one whose business-type row is the default,
     * else the first. Null when none.
     */
    public static DynamicObject getInvSchemeByEntityAndBizType(String entityId, long bizTypeId) {
        QFilter filter = new QFilter("billform.number", "=", entityId);
        filter.and("enable", "=", Boolean.TRUE);
        // This filter only keeps schemes that list the business type in some row. The default flag
        // is checked in the loop, because the filter does not tie isdefault to that same row.
        filter.and("bitypeentry.biztype", "=", bizTypeId);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("im_invscheme",
            "id,number,bitypeentry.biztype,bitypeentry.isdefault", filter.toArray());
        DynamicObject found = null;
        for (DynamicObject scheme : schemes) {
            // Keeps the first loaded scheme as the fallback; later schemes never replace it.
            found = found == null ? scheme : found;
            for (DynamicObject row : scheme.getDynamicObjectCollection("bitypeentry")) {
                DynamicObject bizType = row.getDynamicObject("biztype");
                // Only a row for this business type that is flagged default wins. A default row
                // for another business type does not count.
                if (bizType != null && bizType.getLong("id") == bizTypeId && row.getBoolean("isdefault")) {
                    return scheme;
                }
            }
        }
        // Null only when no scheme passed the filter; "first" means first in load order.
        return found;
    }

    /** Fills one row from the scheme, as for several. */
    public static void initEntrysValue(IFormView view, DynamicObject invScheme, int rowIndex) {
        initEntrysValue(view, invScheme, new int[] {rowIndex});
    }

    /**
     * Fills the rows' inventory type and status with the scheme's defaults, and the owner and
     * keeper types with those of the default inventory type; the same for the out side. A side the
     * scheme does not update is cleared.
     */
    public static void initEntrysValue(IFormView view, DynamicObject invScheme, int[] rowIndexs) {
        // With no scheme the rows are left as they are, not cleared.
        if (invScheme == null) {
            return;
        }
        IDataModel model = view.getModel();
        // The default rows are read once, before the loop, so every row gets the same values.
        DynamicObject inType = getDefaultRow(invScheme, "invtypeentry", "invtypeisdefault");
        DynamicObject inStatus = getDefaultRow(invScheme, "invstatusentry", "invstatusisdefault");
        DynamicObject outType = getDefaultRow(invScheme, "outinvtypeentry", "outinvtypeisdefault");
        DynamicObject outStatus = getDefaultRow(invScheme, "outinvstatusentry", "outinvstatusisdefault");
        boolean isIn = invScheme.getBoolean("isinupdate");
        boolean isOut = invScheme.getBoolean("isoutupdate");
        for (int row : rowIndexs) {
            if (isIn) {
                // An entry with no rows gives a null default, so the field is emptied.
                setIfExist(model, "invtype", get(inType, "invtype"), row);
                setIfExist(model, "invstatus", get(inStatus, "invstatus"), row);
                // Owner and keeper types come from the inventory-type row
                // (ownertype1/keepertype1), not the status row. Owner and keeper themselves are
                // set by setDefaultInOwnerAndKeeper.
                setIfExist(model, "ownertype", get(inType, "ownertype1"), row);
                setIfExist(model, "keepertype", get(inType, "keepertype1"), row);
            } else {
                // Clears all six in-side fields, owner and keeper included; fields the form lacks
                // are skipped.
                clear(model, IN_FIELDS, row);
            }
            if (isOut) {
                setIfExist(model, "outinvtype", get(outType, "outinvtype"), row);
                setIfExist(model, "outinvstatus", get(outStatus, "outinvstatus"), row);
                setIfExist(model, "outownertype", get(outType, "outownertype1"), row);
                setIfExist(model, "outkeepertype", get(outType, "outkeepertype1"), row);
            } else {
                clear(model, OUT_FIELDS, row);
            }
        }
    }

    /** Sets which owner and keeper fields of the row can be entered, by their types. */
    public static void setEntrySchemeEnable(InvSchemeService service, IFormView view, int rowIndex) {
        if (service == null) {
            return;
        }
        // The view must be set before the enable calls, because they take only a row index.
        service.setView(view);
        setEntrySchemeInEnable(service, rowIndex);
        setEntrySchemeOutEnable(service, rowIndex);
    }

    /** The same for a row the host hands over (such as a row added by an entry operation). */
    public static void setEntrySchemeEnable(InvSchemeService service, String entityId, RowDataEntity row) {
        if (service == null || row == null) {
            return;
        }
        // Works on the handed-over row directly; no view is set here.
        service.setOwnerEnable(row);
        service.setKeeperEnable(row);
        service.setOutOwnerEnable(row);
        service.setOutKeeperEnable(row);
    }

    public static void setEntrySchemeInEnable(InvSchemeService service, int rowIndex) {
        if (service == null) {
            return;
        }
        service.setOwnerEnable(rowIndex);
        service.setKeeperEnable(rowIndex);
    }

    public static void setEntrySchemeOutEnable(InvSchemeService service, int rowIndex) {
        if (service == null) {
            return;
        }
        service.setOutOwnerEnable(rowIndex);
        service.setOutKeeperEnable(rowIndex);
    }

    /** Sets the row's default owner and keeper on both sides. */
    public static void setDefalutOwnerAndKeeeper(InvSchemeService service, IFormView view, int rowIndex) {
        setDefaultInOwnerAndKeeper(service, view, rowIndex);
        setDefaultOutOwnerAndKeeper(service, view, rowIndex);
    }

    /** The row's owner and keeper become the service's defaults for the row's types. */
    public static void setDefaultInOwnerAndKeeper(InvSchemeService service, IFormView view, int rowIndex) {
        if (service == null) {
            return;
        }
        // Set before the defaults are asked for, since the service is given only the type and row
        // index.
        service.setView(view);
        IDataModel model = view.getModel();
        if (model.getProperty("ownertype") != null) {
            // Reads the type as the row holds it now, so initEntrysValue must run first for the
            // scheme's types to count.
            String ownerType = (String) model.getValue("ownertype", rowIndex);
            model.setValue("owner", service.getDefalutOwner(ownerType, rowIndex), rowIndex);
        }
        if (model.getProperty("keepertype") != null) {
            String keeperType = (String) model.getValue("keepertype", rowIndex);
            model.setValue("keeper", service.getDefalutKeeper(keeperType, rowIndex), rowIndex);
        }
    }

    /** The row's out-owner and out-keeper become the service's defaults for the row's out types. */
    public static void setDefaultOutOwnerAndKeeper(InvSchemeService service, IFormView view, int rowIndex) {
        if (service == null) {
            return;
        }
        service.setView(view);
        IDataModel model = view.getModel();
        if (model.getProperty("outownertype") != null) {
            String ownerType = (String) model.getValue("outownertype", rowIndex);
            model.setValue("outowner", service.getDefalutOutOwner(ownerType, rowIndex), rowIndex);
        }
        if (model.getProperty("outkeepertype") != null) {
            String keeperType = (String) model.getValue("outkeepertype", rowIndex);
            model.setValue("outkeeper", service.getDefalutOutKeeper(keeperType, rowIndex), rowIndex);
        }
    }

    /** Shows the in-side fields only when the scheme updates inbound stock, the out-side ones likewise. */
    public static void setViewByUpdate(IFormView view, boolean isInUpdate, boolean isOutUpdate) {
        // Uses the same arrays as the clearing, so a hidden side is also the side initEntrysValue
        // empties.
        view.setVisible(isInUpdate, IN_FIELDS);
        view.setVisible(isOutUpdate, OUT_FIELDS);
    }

    /**
     * Inventory type and status fields can be chosen only when the scheme offers more than one;
     * with no scheme they are locked.
     */
    public static void setSpecialEnable(IFormView view, DynamicObject invScheme) {
        String[][] entries = {{"invtypeentry", "invtype"}, {"invstatusentry", "invstatus"},
            {"outinvtypeentry", "outinvtype"}, {"outinvstatusentry", "outinvstatus"}};
        for (String[] entry : entries) {
            // With exactly one option the default fills the field and it is locked. An empty
            // entry, or no scheme, also locks it.
            boolean choice = invScheme != null && invScheme.getDynamicObjectCollection(entry[0]).size() > 1;
            view.setEnable(choice, entry[1]);
        }
    }

    /** The entry row flagged default, else the first; null for an empty entry. */
    private static DynamicObject getDefaultRow(DynamicObject invScheme, String entry, String defaultKey) {
        DynamicObjectCollection rows = invScheme.getDynamicObjectCollection(entry);
        for (DynamicObject row : rows) {
            // When several rows are flagged, the first one wins.
            if (row.getBoolean(defaultKey)) {
                return row;
            }
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object get(DynamicObject row, String key) {
        // Lets a missing default row become a null value instead of failing.
        return row == null ? null : row.get(key);
    }

    private static void setIfExist(IDataModel model, String key, Object value, int row) {
        // Lets one helper serve forms that lack some of these fields.
        if (model.getProperty(key) != null) {
            model.setValue(key, value, row);
        }
    }

    private static void clear(IDataModel model, String[] keys, int row) {
        for (String key : keys) {
            setIfExist(model, key, null, row);
        }
    }
}
