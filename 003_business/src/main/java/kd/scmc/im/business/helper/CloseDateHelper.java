package kd.scmc.im.business.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 关账日期: the book date of a bill against the close dates (im_closeaccountrecord rows of org,
 * warehouse and closedate) of its org and warehouses.
 */
public class CloseDateHelper {

    /** The entry fields whose warehouses the close date is looked up for. */
    private static final String[] WAREHOUSE_KEYS = {"warehouse", "outwarehouse"};

    /**
     * 单据日期取业务日期: each bill's book date from its business date, as {@link #initBookDate}.
     */
    public static void setBookdate2Biztime(String entityKey, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            initBookDate(entityKey, bill);
        }
    }

    /**
     * Sets the bill's book date to its business date; unless the application parameter INV0004
     * (book date may equal the close date) is on, a business date on or before the latest close
     * date of the bill's org and warehouses gives the day after that close date instead. An entity
     * without a book date is left as it is.
     */
    public static void initBookDate(String entityKey, DynamicObject bill) {
        // Entities without a book date field are left unchanged.
        if (!MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(entityKey), "bookdate")) {
            return;
        }
        Date bookDate = bill.getDate("biztime");
        // A bill with no business date gets a null book date.
        if (bookDate != null && !SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004")) {
            Date closeDate = getCloseDate(bill);
            // With close date D, a business date on D or earlier becomes D plus one day; a later
            // one is kept.
            if (closeDate != null && bookDate.before(DateUtils.addOneDay(closeDate))) {
                bookDate = DateUtils.addOneDay(closeDate);
            }
        }
        bill.set("bookdate", bookDate);
    }

    /**
     * The latest close date of the bill's org over the warehouses of its rows, or null when none
     * is closed.
     */
    private static Date getCloseDate(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        Set<Object> warehouseIds = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            for (String key : WAREHOUSE_KEYS) {
                // The property check lets entities whose rows lack warehouse or outwarehouse be
                // handled too.
                DynamicObject warehouse = row.containsProperty(key) ? row.getDynamicObject(key) : null;
                if (warehouse != null) {
                    warehouseIds.add(warehouse.getPkValue());
                }
            }
        }
        // No org or no warehouse on any row means no close date, so the book date follows the
        // business date.
        if (org == null || warehouseIds.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and(new QFilter("warehouse", "in", warehouseIds));
        Date closeDate = null;
        for (DynamicObject record : QueryServiceHelper.query("im_closeaccountrecord", "closedate", filter.toArray())) {
            Date date = record.getDate("closedate");
            // The latest date over all warehouses wins, so a bill touching one closed warehouse is
            // held to that date.
            if (date != null && (closeDate == null || date.after(closeDate))) {
                closeDate = date;
            }
        }
        return closeDate;
    }

    /**
     * The latest close date of the bill's org over the warehouses of its rows as {closeDate}, or
     * null when none is closed (or the entity has no book date).
     */
    public static java.util.Map<String, Object> getCloseDateMap(String entityKey, DynamicObject bill) {
        if (!MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(entityKey), "bookdate")) {
            return null;
        }
        Date closeDate = getCloseDate(bill);
        // The map is an immutable single entry.
        return closeDate == null ? null : java.util.Collections.singletonMap("closeDate", closeDate);
    }
}
