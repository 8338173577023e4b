package kd.scmc.im.business.helper.matchruleout;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出库匹配规则: the enabled outbound-matching configurations (im_invqueryconf of use type B) of a
 * bill, entry and operation.
 */
public class MatchingRuleOutHandler {

    /** The configurations of the bill's entry and operation, by id; empty when there are none. */
    public static Map<Object, DynamicObject> getInvQueryCfgs(String formId, String entry, String opKey) {
        // enable is compared with the text "1" and usetype with "B". A configuration for another
        // entry or operation of the same bill does not count.
        QFilter filter = new QFilter("srcbillobj", "=", formId).and("srcbillentry", "=", entry)
                .and("operatekey", "=", opKey).and("usetype", "=", "B").and("enable", "=", "1");
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        // Only id is loaded, because MatchingRuleOutNewHelper only checks whether the map is
        // empty. The LinkedHashMap keeps the load order.
        for (DynamicObject cfg : BusinessDataServiceHelper.load("im_invqueryconf", "id", filter.toArray())) {
            result.put(cfg.getPkValue(), cfg);
        }
        return result;
    }
}
