package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.scmc.im.consts.AdjustBillConst;

/**
 * 调整单业务类型: which fields of a row before the adjustment carry over to its rows after it
 * (the after field is the before field + "1"). Each business type changes some fields (a status
 * adjustment the inventory status, a lot adjustment the lot and its dates...); the others are
 * copied to the after rows, kept in step with the before row and, for the types that change only
 * their own fields, locked there.
 */
public class AdjustBizTypeHelper {

    /** The fields of a row that an adjustment may carry over. */
    private static final List<String> ROW_FIELDS = Collections.unmodifiableList(Arrays.asList("material", "unit",
        "baseunit", "qty", "baseqty", "unit2nd", "qtyunit2nd", "warehouse", "location", "lotnumber", "lot", "invtype",
        "invstatus", "ownertype", "owner", "keepertype", "keeper", "producedate", "expirydate", "auxpty", "project"));

    /** The fields each business type changes. */
    private static final Map<Long, List<String>> CHANGED = Map.of(
        AdjustBillConst.BIZTYPE_STATUSADJUST, List.of("invstatus"),
        AdjustBillConst.BIZTYPE_LOTADJUST, List.of("lotnumber", "lot", "producedate", "expirydate"),
        AdjustBillConst.BIZTYPE_UNITADJUST, List.of("unit", "qty", "unit2nd", "qtyunit2nd"),
        AdjustBillConst.BIZTYPE_SNADJUST, List.of(),
        AdjustBillConst.BIZTYPE_INSPECTADJUST, List.of("invstatus", "invtype"),
        AdjustBillConst.BIZTYPE_OTHERADJUST, List.of("material", "unit", "baseunit", "qty", "baseqty", "unit2nd",
            "qtyunit2nd", "lotnumber", "lot", "producedate", "expirydate", "auxpty", "project", "invstatus", "invtype"),
        AdjustBillConst.BIZTYPE_MATERIALADJUST, List.of("material", "unit", "baseunit", "qty", "baseqty", "unit2nd",
            "qtyunit2nd", "lotnumber", "lot", "producedate", "expirydate", "auxpty", "project"));

    /** The before fields copied onto a new after row (none for an unknown business type). */
    public static List<String> getNeedCopyFields(Object bizTypeId) {
        // A numeric id that is not in CHANGED leaves changed null and the list empty.
        List<String> changed = CHANGED.get(toLong(bizTypeId));
        // A fresh list on each call, so callers may change it without touching the tables.
        List<String> fields = new ArrayList<>();
        if (changed != null) {
            // This keeps ROW_FIELDS order. A status adjustment gets all 21 fields but invstatus,
            // which is 20, and BIZTYPE_SNADJUST, which changes nothing, gets all 21.
            ROW_FIELDS.stream().filter(f -> !changed.contains(f)).forEach(fields::add);
        }
        return fields;
    }

    /** The before fields whose changes are copied to the after rows: the copied ones. */
    public static List<String> getNeedSyncFields(Object bizTypeId) {
        return getNeedCopyFields(bizTypeId);
    }

    /**
     * The fields locked on the after rows: the copied ones, except for the other and material
     * adjustments, whose after rows stay open.
     */
    public static List<String> getNeedLockFields(Object bizTypeId) {
        Long id = toLong(bizTypeId);
        // Both sides are Long, so equals compares values. These two types lock nothing.
        if (AdjustBillConst.BIZTYPE_OTHERADJUST.equals(id) || AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(id)) {
            return new ArrayList<>();
        }
        return getNeedCopyFields(bizTypeId);
    }

    private static Long toLong(Object id) {
        // Any Number becomes a Long, so an Integer 5 matches the key 5L; anything else becomes
        // null.
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
    }
}
