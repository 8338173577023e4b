package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 批量填充: copies the value of the focused row's field into every row below it. The field is
 * the one the page cache names under {@link #FOCUS_FIELD} (the field the user stands on).
 */
public class FillBatchHelper {

    /** Page-cache key of the field the user stands on. */
    public static final String FOCUS_FIELD = "fillbatch.field";

    /** Fills the focused field of billentry downwards. */
    public static void batchFill(IFormView view) {
        String field = view.getPageCache().get(FOCUS_FIELD);
        if (field == null || field.isEmpty()) {
            view.showTipNotification("请先选择要填充的字段。");
            return;
        }
        batchFill(view, "billentry", new String[] {field});
    }

    /** Copies the fields of the entry's current row into every row below it. */
    public static void batchFill(IFormView view, String entry, String[] fields) {
        IDataModel model = view.getModel();
        // When there is no current row (index -1), the first row is the source.
        int current = Math.max(model.getEntryCurrentRowIndex(entry), 0);
        for (String field : fields) {
            // The value is read once per field, so every lower row gets the same value, null
            // included.
            Object value = model.getValue(field, current);
            for (int row = current + 1; row < model.getEntryRowCount(entry); row++) {
                model.setValue(field, value, row);
            }
        }
        // The entry is refreshed once, after all rows are set.
        view.updateView(entry);
    }
}
