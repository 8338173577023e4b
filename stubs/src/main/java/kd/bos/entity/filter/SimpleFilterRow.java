/*
 * Stand-in for the host platform's row of a filter condition. Here it is the map that
 * FilterCondition.getFilterRow() holds: "fieldName", "compareType", "value" (one value as it is,
 * several as a list) and "logic" ("0" and, "1" or).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SimpleFilterRow extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public void setLogic(String logic) {
        put("logic", logic);
    }

    public void setFieldName(String fieldName) {
        put("fieldName", fieldName);
    }

    public void setCompareType(String compareType) {
        put("compareType", compareType);
    }

    public void setValue(List<FilterValue> values) {
        List<Object> plain = new ArrayList<>(values.size());
        values.forEach(v -> plain.add(v.getValue()));
        put("value", plain.size() == 1 ? plain.get(0) : plain);
    }
}
