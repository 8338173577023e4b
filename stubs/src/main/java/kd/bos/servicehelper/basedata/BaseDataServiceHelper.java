/*
 * Stand-in for the host platform's base-data service: exchange rates from the store's
 * bd_exrate_tree rows (exctable, orgcur, cur, effectdate, excval, quotetype); unit conversions
 * from bd_measureunitconv rows (material, srcunit, desunit, numerator, denominator); the base data
 * an org may use: rows whose useorg is that org or empty.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * The rate that turns an amount in currency src into currency tgt by the rate table on the
     * date: keys exchangeRate and quoteType (true: indirect quotation). The same currency gives
     * rate 1; no rate row gives a map with both values null.
     */
    public static Map<String, Object> getExchangeRateMap(long src, long tgt, long exRateTable, Date date) {
        Map<String, Object> result = new HashMap<>();
        if (src == tgt) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        QFilter filter = new QFilter("exctable", "=", exRateTable).and("orgcur", "=", src).and("cur", "=", tgt);
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObject rate = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate_tree", "effectdate,excval,quotetype",
                filter.toArray(), "effectdate desc")) {
            if (rate == null || row.getDate("effectdate").after(rate.getDate("effectdate"))) {
                rate = row;
            }
        }
        result.put("exchangeRate", rate == null ? null : rate.getBigDecimal("excval"));
        result.put("quoteType", rate == null ? null : rate.getBoolean("quotetype"));
        return result;
    }

    /** The conversion of the material (or of any material) from srcUnit to desUnit, or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        QFilter ofMaterial = new QFilter("material", "is null", null).or("material", "=", materialId);
        return QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", new QFilter[] {filter, ofMaterial});
    }

    /** A filter for the base data of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("useorg", "is null", null).or("useorg", "=", orgId);
    }

    /** The rate from currency src to tgt by the rate table on the date (see getExchangeRateMap), or null. */
    public static BigDecimal getExchangeRate(Long exRateTable, long src, long tgt, Date date) {
        return (BigDecimal) getExchangeRateMap(src, tgt, exRateTable, date).get("exchangeRate");
    }

    /**
     * The units a material's quantity may be entered in besides srcUnit: the other unit of the
     * bd_measureunitconv rows from or to srcUnit for the material (or any material); withSrc adds
     * srcUnit itself. The type of conversion asked for ("1", fixed) is not kept by the stand-in.
     */
    /** As the four-argument form, the source unit itself not among them. */
    public static java.util.List<Long> getAssistMUListResult(Long materialId, Long srcUnitId, String convertType) {
        return getAssistMUListResult(materialId, srcUnitId, convertType, Boolean.FALSE);
    }

    public static java.util.List<Long> getAssistMUListResult(Long materialId, Long srcUnitId, String convertType, Boolean withSrc) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        if (Boolean.TRUE.equals(withSrc) && srcUnitId != null && srcUnitId != 0L) {
            ids.add(srcUnitId);
        }
        QFilter ofMaterial = new QFilter("material", "is null", null).or("material", "=", materialId);
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).or("desunit", "=", srcUnitId);
        for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv", "srcunit.id as srcunit,desunit.id as desunit",
                new QFilter[] {filter, ofMaterial})) {
            Long unit = srcUnitId.equals(row.getLong("srcunit")) ? row.getLong("desunit") : row.getLong("srcunit");
            if (!ids.contains(unit)) {
                ids.add(unit);
            }
        }
        return ids;
    }

    /**
     * The host keeps a cache of the base data each org may use and refreshes it here; the
     * stand-in reads the use range from the store on every call, so there is nothing to refresh.
     */
    public static void refreshBaseDataUseRange(String entity, java.util.List<Long> orgIds) {
        // the use range is read live from the store (getBaseDataFilter)
    }

    /** The base data any of the orgs may use: rows whose useorg is one of them or empty. */
    public static QFilter getBaseDataFilter(String entity, java.util.List<Long> orgIds, boolean includeShared) {
        return new QFilter("useorg", "is null", null).or("useorg", "in", orgIds);
    }
}
