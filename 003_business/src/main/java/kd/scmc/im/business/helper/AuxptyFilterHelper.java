package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 辅助属性过滤: the aux-property conditions of the inventory queries.
 */
public class AuxptyFilterHelper {

    /** The filter item holding the ids of the aux-property values chosen on the filter panel. */
    public static final String AUXPTY_IDS = "auxptyids";

    /**
     * The query's aux-property conditions: the rows whose auxpty is one of the chosen values; none
     * when nothing is chosen.
     */
    public static List<QFilter> buildAuxptyFilter(ReportQueryParam queryParam) {
        List<QFilter> filters = new ArrayList<>();
        FilterInfo filter = queryParam.getFilter();
        Object ids = filter.getValue(AUXPTY_IDS);
        // Only a non-empty collection adds a condition; any other value of the item is ignored.
        if (ids instanceof Collection && !((Collection<?>) ids).isEmpty()) {
            filters.add(new QFilter("auxpty", "in", ids));
        }
        return filters;
    }

    /** The entry of the filter panel listing aux properties and the values chosen for each. */
    public static final String AUX_ENTRY = "auxentry";

    /** The page-cache key (and filter-scheme text) keeping the aux entry's rows. */
    public static final String AUX_ENTRY_FILTER = "auxentryfilter";

    /** A row's values can be typed only once the row names its aux property. */
    public static void setAuxEntryEnable(IDataModel model, IFormView view) {
        if (model.getProperty(AUX_ENTRY) == null) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(AUX_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            boolean named = rows.get(i).get("auxproperty") != null;
            view.setEnable(named, i, "auxdetailbd", "auxdetailbasebd");
        }
    }

    /** Puts the aux entry of a loaded filter scheme (its auxentryfilter rows) back in the panel. */
    public static void loadOtherEntryFilter(DynamicObject scheme, IDataModel model, IFormView view) {
        // Schemes without saved aux rows, or panels without the entry, are left as they are.
        if (scheme == null || !scheme.containsProperty(AUX_ENTRY_FILTER) || model.getProperty(AUX_ENTRY) == null) {
            return;
        }
        String text = scheme.getString(AUX_ENTRY_FILTER);
        // Empty text keeps the rows already on the panel.
        if (text == null || text.isEmpty()) {
            return;
        }
        // Clearing first keeps a reloaded scheme from doubling the rows.
        model.deleteEntryData(AUX_ENTRY);
        // Each element is an object as written by setOtherEntryFilter: the references as primary
        // keys, auxdetailbasebd as its comma text.
        for (Object one : JSON.parseArray(text)) {
            Map<?, ?> row = (Map<?, ?>) one;
            int index = model.createNewEntryRow(AUX_ENTRY);
            model.setValue("auxproperty", row.get("auxproperty"), index);
            model.setValue("auxdetailbd", row.get("auxdetailbd"), index);
            model.setValue("auxdetailbasebd", row.get("auxdetailbasebd"), index);
        }
        // The recreated rows get their enable state from their property here.
        setAuxEntryEnable(model, view);
    }

    /** Keeps the aux entry's rows in the page cache, from where the filter scheme saves them. */
    public static void setOtherEntryFilter(IDataModel model, IFormView view) {
        if (model.getProperty(AUX_ENTRY) == null) {
            return;
        }
        List<Map<String, Object>> saved = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(AUX_ENTRY)) {
            Map<String, Object> one = new LinkedHashMap<>();
            // References are saved by primary key so the text loads back through setValue.
            one.put("auxproperty", pk(row.get("auxproperty")));
            one.put("auxdetailbd", pk(row.get("auxdetailbd")));
            one.put("auxdetailbasebd", row.get("auxdetailbasebd"));
            saved.add(one);
        }
        // Each call replaces the saved text; an empty entry saves "[]".
        view.getPageCache().put(AUX_ENTRY_FILTER, JSON.toJSONString(saved));
    }

    /** Hands the query the aux values chosen on the panel (none chosen: no item). */
    public static void addAuxptyFilter(ReportQueryParam queryParam, IDataModel model) {
        List<Object> ids = getAuxptyIds(model);
        if (!ids.isEmpty()) {
            // With no item, buildAuxptyFilter adds no condition.
            queryParam.getFilter().addFilterItem(AUXPTY_IDS, ids);
        }
    }

    /** The ids of the aux values chosen: each row's value and the ids picked from its base data. */
    public static List<Object> getAuxptyIds(IDataModel model) {
        List<Object> ids = new ArrayList<>();
        if (model.getProperty(AUX_ENTRY) == null) {
            return ids;
        }
        for (DynamicObject row : model.getEntryEntity(AUX_ENTRY)) {
            if (row.get("auxdetailbd") != null) {
                // A row can give both its single value and its picked ids. Duplicates are kept.
                ids.add(pk(row.get("auxdetailbd")));
            }
            Object picked = row.containsProperty("auxdetailbasebd") ? row.get("auxdetailbasebd") : null;
            if (picked != null && !picked.toString().isEmpty()) {
                // The picked text is comma-joined ids, so "12, 34" gives 12 and 34. A piece that
                // is not a number throws NumberFormatException.
                for (String id : picked.toString().split(",")) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    /**
     * Opens the list of the base data the row's aux property takes its values from (its
     * valuesource), several picks allowed; the plug-in hears the picks under the key.
     */
    public static void showAuxBaseForm(String key, int row, IFormView view, IDataModel model, IFormPlugin plugin) {
        DynamicObject property = (DynamicObject) model.getValue("auxproperty", row);
        DynamicObject source = property == null ? null : property.getDynamicObject("valuesource");
        // An aux property without a valuesource has no base data to list, so only the tip is
        // shown.
        if (source == null) {
            view.showTipNotification("请先选择基础资料类型的辅助属性");
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(source.getString("number"));
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plug-in hears the picks under this key.
        parameter.setCloseCallBack(new CloseCallBack(plugin, key));
        view.showForm(parameter);
    }

    /** The rows picked in that list become the row's base-data values (their ids, comma-joined). */
    public static void handleClosedCallBack(Object returnData, IDataModel model, String rowIndex) {
        if (!(returnData instanceof Collection) || rowIndex == null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Object picked : (Collection<?>) returnData) {
            // Selected rows give their primary key; any other element gives its text.
            ids.add(String.valueOf(picked instanceof ListSelectedRow ? ((ListSelectedRow) picked).getPrimaryKeyValue() : picked));
        }
        // rowIndex must be integer text. An empty selection writes "".
        model.setValue("auxdetailbasebd", String.join(",", ids), Integer.parseInt(rowIndex));
    }

    /** The aux-property F7 of the panel offers the enabled aux properties. */
    public static void beforeAuxProperty(ListShowParameter showParameter) {
        showParameter.getListFilterParameter().setFilter(new QFilter("enable", "=", Boolean.TRUE));
    }

    /** The value F7 of the focused aux row offers the values of the row's aux property. */
    public static void beforeAuxpropertydetail(ListShowParameter showParameter, IFormView view) {
        IDataModel model = view.getModel();
        int row = model.getEntryCurrentRowIndex(AUX_ENTRY);
        Object property = model.getValue("auxproperty", row);
        // Without a property the filter compares against 0L rather than null.
        showParameter.getListFilterParameter().setFilter(new QFilter("auxproperty", "=", property == null ? 0L : pk(property)));
    }

    /** A row's aux property changed: its values are cleared and can be typed only with a property. */
    public static void handleAuxpropertyChangeEvent(Object newValue, int row, IFormView view) {
        IDataModel model = view.getModel();
        // Both values are cleared so that none of the old property's values stay. The text field
        // takes "" to match the empty check in getAuxptyIds.
        model.setValue("auxdetailbd", null, row);
        model.setValue("auxdetailbasebd", "", row);
        view.setEnable(newValue != null, row, "auxdetailbd", "auxdetailbasebd");
    }

    /** The base-data values picked for a row changed: the row's single aux value is cleared when some are picked. */
    public static void handleAuxdetailBdChagneEvent(Object newValue, int row, IDataModel model) {
        // Picked base-data values replace the single value; an empty pick leaves it.
        if (newValue != null && !newValue.toString().isEmpty()) {
            model.setValue("auxdetailbd", null, row);
        }
    }

    /** A caller's aux value becomes a row of the aux entry: the value and the property it is of. */
    public static void bindAuxptyEntryById(Object auxptyId, IDataModel model, IFormView view) {
        int row = model.createNewEntryRow(AUX_ENTRY);
        model.setValue("auxdetailbd", auxptyId, row);
        // The value is read back as the model resolved it, so its own auxproperty can fill the
        // row. A value that does not resolve to an object leaves the property empty.
        Object value = model.getValue("auxdetailbd", row);
        if (value instanceof DynamicObject && ((DynamicObject) value).containsProperty("auxproperty")) {
            model.setValue("auxproperty", ((DynamicObject) value).get("auxproperty"), row);
        }
        // The enable state is set for every row, the new one included.
        setAuxEntryEnable(model, view);
    }

    /**
     * The list's aux conditions from the aux entry: rows whose auxpty (or the field named) is one
     * of the values chosen; none when nothing is chosen.
     */
    public static List<QFilter> getAuxptyFilter(String auxptyField, IDataModel model) {
        List<QFilter> filters = new ArrayList<>();
        List<Object> ids = getAuxptyIds(model);
        if (!ids.isEmpty()) {
            // A null field name falls back to auxpty.
            filters.add(new QFilter(auxptyField == null ? "auxpty" : auxptyField, "in", ids));
        }
        return filters;
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
