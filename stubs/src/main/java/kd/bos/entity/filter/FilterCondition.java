/*
 * Stand-in for the host platform's saved filter condition, as stored in JSON:
 * {"filterRow": [{"fieldName": "entryentity.qty", "compareType": ">", "value": 10}, ...]}; the
 * rows all hold together (and). A compare type is a QFilter operator ("=", "in", "like"...).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {

    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }
}
