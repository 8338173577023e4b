package kd.scmc.im.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 计量尾差调整 (old form): each handed row names the bill fields itself and carries the tail
 * difference as its base quantity, which becomes the row's quantity in the base unit.
 */
public class MeasureDeviationAdjustHelper extends TailDiffAdjust {

    public MeasureDeviationAdjustHelper(IFormView view, Map<String, Object> customParams) {
        super(view, customParams);
    }

    @Override
    protected Map<String, Object> toBillValues(Map<String, Object> source) {
        Map<String, Object> values = new LinkedHashMap<>(source);
        // The base unit and base quantity overwrite unit and qty, so the tail difference is
        // entered in the base unit. Other keys pass through as handed.
        if (source.containsKey("baseunit")) {
            values.put("unit", source.get("baseunit"));
        }
        if (source.containsKey("baseqty")) {
            values.put("qty", source.get("baseqty"));
        }
        return values;
    }
}
