package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型: the business types a bill type allows. A bill type (bos_billtype, of the entity
 * billformid) lists them in its entry biztypeentry (biztype, isdefault); a business category
 * (bd_bizcategory: number, materialtypes "1,2") names the material types it takes.
 */
public class BizTypeHelper {

    private static final String BILL_TYPE = "bos_billtype";

    /** The default business type of the bill type (the first listed when none is marked), or null. */
    public static DynamicObject getBizTypeByBillType(String formId, DynamicObject billType) {
        DynamicObject first = null;
        for (DynamicObject row : rows(billType)) {
            DynamicObject bizType = row.getDynamicObject("biztype");
            // A marked default row returns at once; a marked row without a business type is passed
            // over.
            if (bizType != null && row.getBoolean("isdefault")) {
                return load(bizType);
            }
            // Keeps the first non-null business type, used only when no row is marked default.
            first = first == null ? bizType : first;
        }
        return first == null ? null : load(first);
    }

    /** Every business type the bill types of the entity allow. */
    public static List<DynamicObject> getBizTypeByEntityID(String formId) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject billType : BusinessDataServiceHelper.load(BILL_TYPE, "id,biztypeentry",
                new QFilter("billformid", "=", formId).toArray())) {
            for (DynamicObject row : billType.getDynamicObjectCollection("biztypeentry")) {
                if (row.getDynamicObject("biztype") != null) {
                    // A business type listed under several bill types is added once per listing,
                    // each loaded separately.
                    result.add(load(row.getDynamicObject("biztype")));
                }
            }
        }
        return result;
    }

    /** Of the business types given, the default one of the bill type, or null when it is not among them. */
    public static DynamicObject getBillType(String formId, List<DynamicObject> bizTypes, DynamicObject billType) {
        DynamicObject bizType = getBizTypeByBillType(formId, billType);
        for (DynamicObject candidate : bizTypes) {
            // Keys are compared with equals, so both sides must carry the same key type to match.
            if (bizType != null && candidate.getPkValue().equals(bizType.getPkValue())) {
                return candidate;
            }
        }
        return null;
    }

    /** The ids of the business types the bill type allows. */
    public static List<Object> getBizTypeIds(Object billTypePk, String formId) {
        List<Object> ids = new ArrayList<>();
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypePk, BILL_TYPE);
        for (DynamicObject row : rows(billType)) {
            if (row.getDynamicObject("biztype") != null) {
                ids.add(row.getDynamicObject("biztype").getPkValue());
            }
        }
        return ids;
    }

    /** The material types (numbers) the business category takes; empty when it names none. */
    public static List<String> getMaterialQFilterByBizCategory(String bizCategory) {
        List<String> types = new ArrayList<>();
        DynamicObject category = QueryServiceHelper.queryOne("bd_bizcategory", "materialtypes",
                new QFilter("number", "=", bizCategory).toArray());
        String text = category == null ? null : category.getString("materialtypes");
        if (text != null) {
            // Blank pieces are dropped and the rest trimmed: "1, 2,,3" gives "1", "2", "3".
            for (String type : text.split(",")) {
                if (!type.isBlank()) {
                    types.add(type.trim());
                }
            }
        }
        return types;
    }

    private static List<DynamicObject> rows(DynamicObject billType) {
        if (billType == null) {
            return new ArrayList<>();
        }
        // A bill type loaded without its business-type entry is reloaded in full by id; one that
        // has the entry is used as given.
        DynamicObject full = billType.containsProperty("biztypeentry") ? billType
                : BusinessDataServiceHelper.loadSingle(billType.getPkValue(), BILL_TYPE);
        return full == null ? new ArrayList<>() : full.getDynamicObjectCollection("biztypeentry");
    }

    private static DynamicObject load(DynamicObject bizType) {
        DynamicObject full = BusinessDataServiceHelper.loadSingle(bizType.getPkValue(), "bd_biztype");
        // When bd_biztype has no row for the id, the object passed in is returned unchanged.
        return full == null ? bizType : full;
    }
}
