package kd.scmc.im.formplugin.warn;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 库存预警帮助类: turns the values of a warning's condition form into a filter on the balance, and
 * reads the inventory info each org of the balance uses.
 */
public class WarnHelper {

    private WarnHelper() {
    }

    /**
     * The filter the condition values ask of the entity: each condition whose key is a field of the
     * entity and whose value is not empty holds (a list of values or base data as "in", one value as
     * "=", base data by its id); conditions on other keys are left out. With none the filter lets
     * every row through.
     *
     * @param conditions the condition form's values by field key
     * @param entityType the entity the filter is on (the balance table)
     * @return the filter
     */
    public static QFilter buildQFilter(Map<String, Object> conditions, MainEntityType entityType) {
        QFilter filter = new QFilter("id", "is not null", null);
        if (conditions == null) {
            return filter;
        }
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Object value = condition.getValue();
            String key = condition.getKey();
            if (value == null || "".equals(value) || entityType.getProperty(key.split("\\.")[0]) == null) {
                continue;
            }
            if (value instanceof Collection) {
                if (((Collection<?>) value).isEmpty()) {
                    continue;
                }
                filter.and(new QFilter(key, "in", ((Collection<?>) value).stream()
                        .map(WarnHelper::idOf).toList()));
            } else {
                filter.and(new QFilter(key, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        }
        return filter;
    }

    /**
     * The inventory info (bd_materialinventoryinfo) that passes the filter and that each org of the
     * balance rows may use under base data control, each row with that org as "useorgid", so that a
     * join on material and org meets only that org's stock.
     *
     * @param algoKey the query's key
     * @param selectors the fields to read
     * @param filter the filter on the inventory info
     * @param invAccs the balance rows, read for their orgs
     * @return the rows of every org, or null when the balance has none
     */
    public static DataSet queryInvInfoByOrg(String algoKey, String selectors, QFilter filter, DataSet invAccs) {
        DataSet invInfo = null;
        Set<Long> orgIds = new HashSet<>(16);
        for (Row row : invAccs) {
            orgIds.add(row.getLong("org"));
        }
        for (Long orgId : orgIds) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
            DataSet orgInvInfo = QueryServiceHelper.queryDataSet(algoKey, "bd_materialinventoryinfo", selectors,
                    new QFilter[] {filter, baseDataFilter}, null).addField(String.valueOf(orgId), "useorgid");
            invInfo = invInfo == null ? orgInvInfo : invInfo.union(orgInvInfo);
        }
        return invInfo;
    }

    private static Object idOf(Object v) {
        if (!(v instanceof DynamicObject)) {
            return v;
        }
        DynamicObject row = (DynamicObject) v;
        if (row.getDynamicObjectType().getProperty("fbasedataid") != null) {
            DynamicObject base = row.getDynamicObject("fbasedataid");
            return base == null ? null : base.getPkValue();
        }
        return row.getPkValue();
    }
}
