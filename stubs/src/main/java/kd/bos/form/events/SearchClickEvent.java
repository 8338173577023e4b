/*
 * Stand-in for the host platform's search click of a list's filter container: the filter values
 * by kind ("customfilter": a list of {"FieldName": [field], "Value": [value]}).
 */
package kd.bos.form.events;

import java.util.HashMap;
import java.util.Map;

public class SearchClickEvent {

    private final Map<String, Object> filterValues = new HashMap<>();

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
