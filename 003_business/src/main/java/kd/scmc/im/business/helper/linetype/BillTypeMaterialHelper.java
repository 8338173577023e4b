package kd.scmc.im.business.helper.linetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型的行类型: the line types a business type (bd_biztype, entry linetypeentry with
 * linetype and isdefault) allows, and the service attribute (bd_linetype.serviceattribute) that
 * limits a line type's materials.
 */
public class BillTypeMaterialHelper {

    /** No service-attribute limit: the callers compare the filter's value with 1. */
    private static final Integer NO_LIMIT = 1;

    /** The line types of each business type that lists any, by business type id. */
    public static Map<Long, LineTypeParam> getLineTypeByBillType(List<Long> bizTypeIds) {
        // Business types that list no line type are left out of the map, not mapped to null.
        Map<Long, LineTypeParam> result = new HashMap<>();
        for (Long bizTypeId : bizTypeIds) {
            LineTypeParam param = getOneLineTypeByBillType(bizTypeId);
            if (param != null) {
                result.put(bizTypeId, param);
            }
        }
        return result;
    }

    /** The line types of the business type, or null when it lists none. */
    public static LineTypeParam getOneLineTypeByBillType(Long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype");
        if (bizType == null || !bizType.containsProperty("linetypeentry")) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        Long defaultId = null;
        for (DynamicObject row : bizType.getDynamicObjectCollection("linetypeentry")) {
            DynamicObject lineType = row.getDynamicObject("linetype");
            if (lineType == null) {
                continue;
            }
            ids.add(lineType.getLong("id"));
            // The last row marked isdefault wins. When no row is marked, the first line type
            // listed stays the default.
            if (defaultId == null || row.getBoolean("isdefault")) {
                defaultId = lineType.getLong("id");
            }
        }
        // A business type whose rows all lack a line type yields null, not an empty "in" filter.
        return ids.isEmpty() ? null : new LineTypeParam(defaultId, new QFilter("id", "in", ids).toArray());
    }

    /**
     * The filter on the service attribute of the line type's materials: its value is the line
     * type's service attribute id, or 1 when the line type sets none.
     */
    public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean isMaterial) {
        DynamicObject lineType = BusinessDataServiceHelper.loadSingle(lineTypeId, "bd_linetype");
        // A line type that is missing or has no serviceattribute property counts as having no
        // limit, the same as an empty attribute.
        DynamicObject attribute = lineType == null || !lineType.containsProperty("serviceattribute") ? null
                : lineType.getDynamicObject("serviceattribute");
        Object value = attribute == null ? NO_LIMIT : attribute.getPkValue();
        return new QFilter("serviceattribute", "=", value).toArray();
    }
}
