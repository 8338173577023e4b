package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料仓库关系: which warehouses a material may be kept in (im_materialwhrelation rows of org,
 * material master and warehouse). A material or warehouse without relation rows is not limited.
 */
public class MaterialWhRelationHelper {

    private static final String RELATION = "im_materialwhrelation";

    /** On a warehouse F7: only the warehouses related to the row's material (the field materialKey). */
    public static void addMaterialFilter(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel model,
            String materialKey) {
        // The material is read from the row the F7 was opened on, so each entry row gets its own
        // filter.
        DynamicObject material = (DynamicObject) model.getValue(materialKey, e.getRow());
        if (material == null) {
            return;
        }
        // Relation rows hold the material master. A material that has masterid gives its master,
        // and one without that property is taken as the master itself.
        DynamicObject master = material.containsProperty("masterid") ? material.getDynamicObject("masterid") : material;
        List<Object> ids = related("material", master == null ? material.getPkValue() : master.getPkValue(), "warehouse");
        // With no relation rows the list stays unfiltered, so an unrelated material may use any
        // warehouse.
        if (!ids.isEmpty()) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        }
    }

    /** On a material F7: only the materials related to the row's warehouse (the field warehouseKey). */
    public static void addWarehouseSetupFilter(BeforeF7SelectEvent e, ListShowParameter showParameter,
            IDataModel model, String warehouseKey) {
        DynamicObject warehouse = (DynamicObject) model.getValue(warehouseKey, e.getRow());
        if (warehouse == null) {
            return;
        }
        List<Object> ids = related("warehouse", warehouse.getPkValue(), "material");
        if (!ids.isEmpty()) {
            // The relation ids are masters, so the list is matched on masterid rather than id.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid", "in", ids));
        }
    }

    private static List<Object> related(String byField, Object id, String field) {
        List<Object> ids = new ArrayList<>();
        // One query per call. Ids come back as longs, and repeats are not removed.
        for (DynamicObject row : QueryServiceHelper.query(RELATION, field, new QFilter(byField, "=", id).toArray())) {
            ids.add(row.getLong(field));
        }
        return ids;
    }
}
