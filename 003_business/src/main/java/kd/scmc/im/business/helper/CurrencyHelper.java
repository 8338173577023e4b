package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 本位币: the base currency and exchange-rate table of an org, from its company's main
 * accounting book.
 */
public class CurrencyHelper {

    /** The accounting books: org (the company), ismainbook, basecurrency, exratetable. */
    public static final String ACCOUNT_BOOK = "bd_accountbook";

    /**
     * The base currency (key baseCurrencyID) and exchange-rate table (key exchangeRateTableID) of
     * the org: those of the main accounting book of the org's company (the org itself when it
     * has no company), else of any book of it; null when the company has no book with a currency.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // Null or zero returns null before any lookup.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, true, true);
        // An org without a company is looked up as its own company.
        Object companyId = company == null ? orgId : company.get("id");
        DynamicObjectCollection books = QueryServiceHelper.query(ACCOUNT_BOOK,
                "ismainbook,basecurrency,exratetable", new QFilter("org", "=", companyId).toArray());
        DynamicObject book = null;
        for (DynamicObject row : books) {
            // Books without a base currency are never picked. The first with one is taken, then
            // replaced by any main book; among several main books the last wins.
            if (row.get("basecurrency") != null && (book == null || row.getBoolean("ismainbook"))) {
                book = row;
            }
        }
        if (book == null) {
            return null;
        }
        Map<String, Long> result = new HashMap<>(2);
        result.put("baseCurrencyID", book.getLong("basecurrency"));
        // A missing exchange-rate table is given as 0L, not null.
        result.put("exchangeRateTableID", book.get("exratetable") == null ? 0L : book.getLong("exratetable"));
        return result;
    }
}
