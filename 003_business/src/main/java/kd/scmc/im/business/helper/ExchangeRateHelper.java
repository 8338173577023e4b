package kd.scmc.im.business.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 汇率: the exchange rate between a bill's currency and its settlement currency.
 */
public class ExchangeRateHelper {

    /**
     * The rate from the settlement currency to the currency by the rate table on the date, as
     * keys exchangeRate and quoteType; null when a value is missing or no rate is found. Each value
     * may be a base-data object or its id.
     */
    public static Map<String, Object> getExRateMap(Object currency, Object settleCurrency, Object exRateTable, Date date) {
        // An id comes from the object's "id". Any other non-null value is parsed from its text, so
        // a non-numeric text throws NumberFormatException.
        Long currencyId = toId(currency);
        Long settleId = toId(settleCurrency);
        Long tableId = toId(exRateTable);
        if (currencyId == null || settleId == null || tableId == null) {
            return null;
        }
        // The settlement currency id goes first because the rate runs from it to the bill's
        // currency.
        Map<String, Object> rate = BaseDataServiceHelper.getExchangeRateMap(settleId, currencyId, tableId, date);
        // A result that carries no exchangeRate counts as no rate.
        return rate.get("exchangeRate") == null ? null : rate;
    }

    private static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
