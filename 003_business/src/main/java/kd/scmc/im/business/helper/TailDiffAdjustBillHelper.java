package kd.scmc.im.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 尾差调整 (new form): each handed row carries balance-report fields, turned into bill fields by
 * the field mapping of the custom parameter "mapping" (report field to bill field); fields not
 * mapped are left out.
 */
public class TailDiffAdjustBillHelper extends TailDiffAdjust {

    public TailDiffAdjustBillHelper(IFormView view, Map<String, Object> customParams) {
        super(view, customParams);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, Object> toBillValues(Map<String, Object> source) {
        // Without a mapping every handed row yields no values, but an empty bill row is still
        // created for it.
        Map<String, Object> mapping = (Map<String, Object>) customParams.get("mapping");
        Map<String, Object> values = new LinkedHashMap<>();
        if (mapping != null) {
            for (Map.Entry<String, Object> field : mapping.entrySet()) {
                // A mapped field that is present with a null value is still written, as null.
                if (source.containsKey(field.getKey())) {
                    // When two report fields map to the same bill field, the later one in the
                    // mapping wins.
                    values.put(String.valueOf(field.getValue()), source.get(field.getKey()));
                }
            }
        }
        return values;
    }
}
