package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 尾差调整: builds the rows of an adjusting bill (an other-out bill of business type 380) from the
 * rows the balance report hands over in its custom parameter "rows". How a handed row becomes bill
 * values is the subclass's.
 */
public abstract class TailDiffAdjust {

    protected final IFormView view;

    protected final Map<String, Object> customParams;

    protected TailDiffAdjust(IFormView view, Map<String, Object> customParams) {
        this.view = view;
        this.customParams = customParams;
    }

    /** Replaces the bill's rows with one row per handed row. */
    @SuppressWarnings("unchecked")
    public void dealMeasureDeviAdjust() {
        IDataModel model = view.getModel();
        // Any value under "rows" other than a list of maps fails this cast.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) customParams.get("rows");
        // The old rows are deleted before the null check. A missing "rows" parameter therefore
        // leaves the bill with no rows.
        model.deleteEntryData("billentry");
        if (rows == null) {
            return;
        }
        for (Map<String, Object> source : rows) {
            int row = model.createNewEntryRow("billentry");
            for (Map.Entry<String, Object> value : toBillValues(source).entrySet()) {
                // Values are set in the map's iteration order. The subclass keeps the mapping's
                // order.
                model.setValue(value.getKey(), value.getValue(), row);
            }
        }
    }

    /** The bill-row values (field to value or id) of one handed row. */
    protected abstract Map<String, Object> toBillValues(Map<String, Object> source);
}
