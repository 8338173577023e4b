package kd.scmc.im.cal.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 过滤条件检查器：加载单据，按过滤条件检查并逐单返回错误信息。
 */
public class FilterInfoChecker {

    private final String entityNumber;

    private final Set<Long> billIds;

    /**
     * Filled only by loadSyncBillsByID. An id missing from this map is reported as a bill that
     * does not exist.
     */
    private final Map<Long, DynamicObject> bills = new LinkedHashMap<>();

    private String filterStr;

    /**
     * @param entityNumber the bills' entity
     * @param billIds the ids of the bills to check
     */
    public FilterInfoChecker(String entityNumber, Set<Long> billIds) {
        this.entityNumber = entityNumber;
        this.billIds = billIds;
    }

    /**
     * Loads the bills by their ids; ids without a bill are reported by the check.
     */
    public void loadSyncBillsByID() {
        // Cleared first so that a second load drops bills from before.
        bills.clear();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType(entityNumber))) {
            // Keys are the Long primary keys, so the ids in billIds must be Long for the lookups
            // below to find them.
            bills.put((Long) bill.getPkValue(), bill);
        }
    }

    /**
     * @param filterStr the saved filter condition's JSON to check the bills against
     */
    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    /**
     * Checks every bill against the filter: a bill not loaded, a filter that cannot be read or
     * evaluated on the bill, and a bill that the filter does not take each give an error.
     *
     * @return the error of each failing bill by its id; empty when all pass
     */
    public Map<Long, String> doCheckErrorInfo() {
        // Errors follow the iteration order of billIds.
        Map<Long, String> errors = new LinkedHashMap<>();
        QFilter filter;
        try {
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                    SerializationUtils.fromJsonString(filterStr, FilterCondition.class));
            builder.buildFilter();
            filter = builder.getQFilter();
        } catch (RuntimeException e) {
            billIds.forEach(id -> errors.put(id, "过滤条件无法解析：" + e.getMessage()));
            return errors;
        }
        for (Long id : billIds) {
            if (!bills.containsKey(id)) {
                errors.put(id, "单据不存在：" + id);
                continue;
            }
            // A filter that builds to null lets every loaded bill pass.
            if (filter == null) {
                continue;
            }
            try {
                // Each bill is judged by a query for its own id under the filter, so the stored
                // row is what is tested, not the loaded copy.
                QFilter byId = new QFilter("id", "=", id).and(filter);
                if (!QueryServiceHelper.exists(entityNumber, byId.toArray())) {
                    errors.put(id, bills.get(id).getString("billno") + " 不满足过滤条件：" + filter);
                }
            } catch (RuntimeException e) {
                errors.put(id, "过滤条件执行出错：" + e.getMessage());
            }
        }
        return errors;
    }
}
