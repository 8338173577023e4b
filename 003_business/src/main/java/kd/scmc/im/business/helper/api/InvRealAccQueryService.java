package kd.scmc.im.business.helper.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 即时库存查询: the available quantities of the real-time balance (im_inv_realbalance) for other
 * parts of the suite.
 */
public class InvRealAccQueryService {

    /** The balance entity. */
    private static final String BALANCE = "im_inv_realbalance";

    /**
     * The available quantity of the balance rows whose dimensions equal the values of
     * params["data"] (a map or its JSON text: org, material, warehouse, location, lotnumber...;
     * a null or empty value does not filter): one row carrying those values and the sums
     * avbbaseqty (base quantity), avbbqty (quantity) and avbbtndqty (second-unit quantity), or no
     * row when no balance row matches.
     */
    public List<Map<String, Object>> invAccQueryExtForInner(Map<String, Object> params) {
        // Without params or without data, there is no filter.
        Object data = params == null ? null : params.get("data");
        Map<String, Object> dimensions = new HashMap<>();
        if (data instanceof Map) {
            ((Map<?, ?>) data).forEach((k, v) -> dimensions.put(k.toString(), v));
        } else if (data != null && !data.toString().isBlank()) {
            // The data is taken as a JSON object of dimension names to values.
            dimensions.putAll(JSON.parseObject(data.toString()));
        }
        QFilter filter = null;
        for (Map.Entry<String, Object> dimension : dimensions.entrySet()) {
            // A DynamicObject value filters by its pk.
            Object value = dimension.getValue() instanceof DynamicObject
                    ? ((DynamicObject) dimension.getValue()).getPkValue() : dimension.getValue();
            if (value == null || "".equals(value)) {
                continue;
            }
            QFilter next = new QFilter(dimension.getKey(), "=", value);
            filter = filter == null ? next : filter.and(next);
        }
        // The sums start at zero, so the returned quantities are never null.
        List<Map<String, Object>> result = new ArrayList<>(1);
        BigDecimal baseQty = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal qty2nd = BigDecimal.ZERO;
        int found = 0;
        for (DynamicObject balance : QueryServiceHelper.query(BALANCE, "baseqty,qty,qtyunit2nd",
                filter == null ? null : filter.toArray())) {
            baseQty = baseQty.add(balance.getBigDecimal("baseqty"));
            qty = qty.add(balance.getBigDecimal("qty"));
            qty2nd = qty2nd.add(balance.getBigDecimal("qtyunit2nd"));
            found++;
        }
        // When no row matches, the list is empty rather than holding one row of zeros.
        if (found > 0) {
            // The row carries the dimensions exactly as given, including empty ones that were
            // skipped in the filter.
            Map<String, Object> row = new HashMap<>(dimensions);
            row.put("avbbaseqty", baseQty);
            row.put("avbbqty", qty);
            row.put("avbbtndqty", qty2nd);
            result.add(row);
        }
        return result;
    }
}
