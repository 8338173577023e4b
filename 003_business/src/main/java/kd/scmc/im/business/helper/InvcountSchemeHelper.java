package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 盘点方案助手: building the field list of the ledger query that a count bill is made from.
 */
public class InvcountSchemeHelper {

    /**
     * The fields followed by the added ones.
     */
    public static String[] addFileds(String[] fields, String[] added) {
        // Builds a new array, so the caller's array is untouched; duplicates are kept.
        List<String> all = new ArrayList<>(Arrays.asList(fields));
        all.addAll(Arrays.asList(added));
        return all.toArray(new String[0]);
    }

    /**
     * The fields as the query selects them: one the mapper names is read from its ledger field
     * under its own name ("lotnum as lotnumber"); the excluded ones are left out.
     *
     * @param fields the count bill's field names
     * @param mapper count bill field -> ledger field, for the fields the ledger names otherwise
     * @param excluded fields not to select
     */
    public static String[] mapperFileds(String[] fields, Map<String, String> mapper, String[] excluded) {
        List<String> left = Arrays.asList(excluded);
        List<String> mapped = new ArrayList<>(fields.length);
        for (String field : fields) {
            // Exclusion goes by the count bill's name and is checked before mapping.
            if (left.contains(field)) {
                continue;
            }
            String ledgerField = mapper.get(field);
            // For example, fields {lotnumber, qty} with mapper lotnumber -> lotnum give {"lotnum
            // as lotnumber", "qty"}.
            mapped.add(ledgerField == null ? field : ledgerField + " as " + field);
        }
        return mapped.toArray(new String[0]);
    }

    /**
     * The fields joined with commas, as a select list.
     */
    public static String arraysToString(String[] fields) {
        return String.join(",", fields);
    }
}
