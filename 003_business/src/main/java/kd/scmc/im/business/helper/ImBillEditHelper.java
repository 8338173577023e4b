package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 库存单据编辑: the warehouse and location F7s of a bill row (warehouses of the bill's org;
 * locations of the row's warehouse) and the location field's lock by its warehouse.
 */
public class ImBillEditHelper {

    private final IFormView view;

    public ImBillEditHelper(IFormView view) {
        this.view = view;
    }

    /** Lists the org's warehouses; without an org, a tip and no list. */
    public void warehouseSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入库存组织。", "ImBillEditHelper_0",
                    "scmc-im-business", new Object[0]));
            // Cancelling the event keeps the F7 from opening with an unfiltered list.
            e.setCancel(true);
            return;
        }
        Long[] ids = WarehouseHelper.getAllWarehouseIDs(org.getLong("id"));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
    }

    /** Lists the locations of the row's warehouse (field whField); without one, a tip and no list. */
    public void locationSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel model, int rowIndex,
            String whField) {
        DynamicObject warehouse = (DynamicObject) model.getValue(whField, rowIndex);
        if (warehouse == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入仓库。", "ImBillEditHelper_1",
                    "scmc-im-business", new Object[0]));
            e.setCancel(true);
            return;
        }
        showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", WarehouseHelper.getLocationIds(warehouse.getPkValue())));
    }

    /** Unlocks the row's location only under a warehouse that manages locations; a lock clears it. */
    public void updateEnableLocation(String locField, DynamicObject warehouse, int rowIndex) {
        // No warehouse counts as one without location management, so the field locks.
        boolean enable = warehouse != null && warehouse.getBoolean("isopenlocation");
        view.setEnable(enable, rowIndex, locField);
        // Locking clears any location left from an earlier warehouse, so a locked field holds no
        // value. An already empty field is not touched.
        if (!enable && view.getModel().getValue(locField, rowIndex) != null) {
            DataChangeHelper.setValue(view.getModel(), locField, null, rowIndex, false);
        }
    }
}
