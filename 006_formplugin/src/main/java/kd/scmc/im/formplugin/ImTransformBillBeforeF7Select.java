/*
 * Chooses the F7 filter by the key of the field being selected. The four after-change fields get
 * their own filter, and every other key goes to the shared inventory-bill handler. The view
 * supplies the bill's model and shows tips. A branch that finds its source field empty shows a tip
 * and cancels the event, so the list does not open unfiltered.
 */
package kd.scmc.im.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 形态转换单F7过滤: the F7 filters of the two-entry bills. The header and the rows before the
 * change (billentry) are filtered as on every inventory bill (ImBillBeforeF7Select); the rows after
 * the change (afterentity, fields ending in "1") offer the org's warehouses, the locations of the
 * row's warehouse, the units of the row's material and released, enabled materials.
 */
public class ImTransformBillBeforeF7Select {

    private static final String SUB_ENTRY = "afterentity";

    private final IFormView view;

    public ImTransformBillBeforeF7Select(IFormView view) {
        this.view = view;
    }

    /** Sets the filter of the F7 about to open (or cancels it with a tip). */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = view.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Read for every field, but only the location and unit branches use it; they take the row
        // being edited in the after-change entry.
        int row = model.getEntryCurrentRowIndex(SUB_ENTRY);
        switch (fieldKey) {
            case "warehouse1":
                beforeWarehouse(e, showParameter, model);
                break;
            case "location1":
                beforeLocation(e, showParameter, model, row);
                break;
            case "unit1":
                beforeUnit(showParameter, model, row);
                break;
            case "material1":
                // Both conditions are on the material's master record, so a business material is
                // offered only when its master meets them.
                QFilter filter = new QFilter("masterid.status", QCP.equals, "C");
                filter.and("masterid.enable", QCP.equals, "1");
                showParameter.getListFilterParameter().setFilter(filter);
                break;
            default:
                // Every other key, header and before-change fields alike, gets the shared
                // inventory-bill filters.
                new ImBillBeforeF7Select(view).beforeF7Select(e);
                break;
        }
    }

    private void beforeWarehouse(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an org there is nothing to limit warehouses by, so the F7 is cancelled after the
        // tip.
        if (org == null) {
            view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
            e.setCancel(true);
            return;
        }
        String formId = model.getDataEntityType().getName();
        // The isolation helper is tried first with the bill's form id; only when it returns false
        // is the list limited to all warehouse ids of the org.
        if (!WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId, org, showParameter)) {
            Long[] warehouses = WarehouseHelper.getAllWarehouseIDs(org.getLong("id"));
            showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, warehouses));
        }
    }

    private void beforeLocation(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel model, int row) {
        DynamicObject warehouse = (DynamicObject) model.getValue("warehouse1", row);
        // Locations depend on the row's after-change warehouse, so the F7 is cancelled until one
        // is chosen.
        if (warehouse == null) {
            view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE(), new Object[0]));
            e.setCancel(true);
            return;
        }
        showParameter.getListFilterParameter().setFilter(WarehouseHelper.buildLocationQFilter(warehouse));
    }

    private void beforeUnit(ListShowParameter showParameter, IDataModel model, int row) {
        DynamicObject material = MaterialHelper.getMaterialByMatBiz((DynamicObject) model.getValue("material1", row));
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit1", row);
        // A missing material or base unit becomes id 0 rather than null, so the unit lookup still
        // runs; with no material and base unit 5 the call is getAssistMUListResult(0, 5, "1",
        // TRUE).
        Long materialId = material == null ? 0L : material.getLong("id");
        Long baseUnitId = baseUnit == null ? 0L : baseUnit.getLong("id");
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, "1", Boolean.TRUE);
        // The returned ids become an "in" filter; unlike the other branches, this one shows no tip
        // and never cancels the F7.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, unitIds));
    }
}
