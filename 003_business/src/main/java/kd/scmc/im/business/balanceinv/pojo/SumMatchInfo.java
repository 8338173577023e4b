/*
 * Groups match-result entries by chosen fields and keeps running totals of other fields per group.
 * setGroup and setSum must both be called before the first addMatchResultInfo, because it iterates
 * both lists. Each group is a map holding the group field values, the totals and a "resultList" of
 * the entries that fell into it.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class SumMatchInfo {
    private Map<String, Map<String, Object>> sumMap = new HashMap<>();

    private List<String> groupFields;

    private List<String> sumFields;

    public SumMatchInfo() {
    }

    public void addMatchResultInfo(DynamicObject matchResultEntryInfo) {
        StringBuilder groupBuilder = new StringBuilder();
        for (String groupField : groupFields) {
            // The key joins each group field's string value with a trailing "$", so group fields A
            // and B with values 10 and 3 give "10$3$".
            groupBuilder.append(matchResultEntryInfo.getString(groupField)).append("$");
        }

        // The first entry of a group seeds it with its own group values, zero totals and an empty
        // list.
        if (!sumMap.containsKey(groupBuilder.toString())) {
            Map<String, Object> valueMap = new HashMap<>(groupFields.size());
            for (String groupField : groupFields) {
                valueMap.put(groupField, matchResultEntryInfo.get(groupField));
            }
            for (String field : sumFields) {
                valueMap.put(field, BigDecimal.ZERO);
            }
            valueMap.put("resultList", new ArrayList<DynamicObject>());
            sumMap.put(groupBuilder.toString(), valueMap);
        }

        Map<String, Object> valueMap = sumMap.get(groupBuilder.toString());
        for (String field : sumFields) {
            // Adds the entry's value to the running total: two entries in one group with amounts 3
            // and 4 leave 7 and a list of size two.
            valueMap.put(field, ((BigDecimal) valueMap.get(field)).add(matchResultEntryInfo.getBigDecimal(field)));
        }
        ((List<DynamicObject>) valueMap.get("resultList")).add(matchResultEntryInfo);
    }

    public Collection<Map<String, Object>> getGroupedCollection() {
        // Returns the live values view of the internal map, so entries added later are visible
        // through it.
        return sumMap.values();
    }

    public void setGroup(String ...fields) {
        // Calling either setter again replaces its field list; groups already built keep their old
        // keys.
        groupFields = Arrays.stream(fields).collect(Collectors.toList());
    }

    public void setSum(String ...fields) {
        sumFields = Arrays.stream(fields).collect(Collectors.toList());
    }
}
