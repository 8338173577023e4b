/*
 * Stand-in for the maker's SDK expand point of the inventory query (a bill screen picking stock
 * rows): extra filters, fields to update from the stock row, and row events before and after a
 * row is created from the query.
 */
package kd.sdk.scmc.im.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IInvQueryExpand {

    void getExpandFilter(IFormView view, String entrykey, int row, String operatekey, Map<String, QFilter> filterMap);

    List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row, String operatekey);

    void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

    void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

    /** Extra filters of the stock query dialog's list (an expansion that adds none gives none). */
    default List<QFilter> getExpandFilterFromQueryView(IFormView view) {
        return new java.util.ArrayList<>();
    }
}
