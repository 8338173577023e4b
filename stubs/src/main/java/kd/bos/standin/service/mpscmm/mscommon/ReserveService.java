/*
 * Stand-in for the supply-chain common application's reservation service. A reservation is a row of
 * the store's msmod_reserve_record: what is reserved (bal_obj, bal_id, bal_entryid: stock of
 * im_inv_realbalance, or an advice's predicted inbound) for which bill row (bill_obj, bill_id,
 * bill_entryid, bill_seq), with baseqty, qty, qty2nd, org, material and ispredict. The answers
 * are JSON texts {"success": ..., "errMsg": ...}.
 */
package kd.bos.standin.service.mpscmm.mscommon;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class ReserveService {

    private static final String RECORD = "msmod_reserve_record";

    /** Reserves each parameter's base qty; a row without a positive base qty fails the whole batch, writing nothing. */
    public String reserveBatchFree(String balObj, String billObj, boolean check, List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            BigDecimal baseQty = Values.toDecimal(param.get("baseQty"));
            if (baseQty == null || baseQty.signum() <= 0 || param.get("invEntryId") == null) {
                return answer(false, "reserve row of bill entry " + param.get("billEntryId") + " has no quantity or no reserved row");
            }
        }
        for (Map<String, Object> param : params) {
            DynamicObject record = new DynamicObject(DataStore.type(RECORD));
            record.set("bal_obj", balObj);
            record.set("bal_id", param.get("invId"));
            record.set("bal_entryid", param.get("invEntryId"));
            record.set("bill_obj", billObj);
            record.set("bill_id", param.get("billId"));
            record.set("bill_entryid", param.get("billEntryId"));
            record.set("bill_seq", param.get("billEntrySeq"));
            record.set("baseqty", Values.toDecimal(param.get("baseQty")));
            record.set("qty", Values.toDecimal(param.get("qty")));
            record.set("qty2nd", Values.toDecimal(param.get("qty2nd")));
            record.set("org", param.get("org"));
            record.set("material", param.get("material"));
            record.set("ispredict", Boolean.TRUE.equals(param.get("isPredict")));
            DataStore.save(record);
        }
        return answer(true, "");
    }

    /** Frees the reservations of these reserved rows of balObj (bal_entryid); answers the count freed. */
    public String release(String balObj, List<Object> balEntryIds) {
        int count = 0;
        for (DynamicObject record : new ArrayList<>(DataStore.all(RECORD))) {
            if (balObj.equals(record.getString("bal_obj")) && contains(balEntryIds, record.get("bal_entryid"))) {
                DataStore.delete(RECORD, record.getPkValue());
                count++;
            }
        }
        Map<String, Object> answer = JSON.parseObject(answer(true, ""));
        answer.put("count", count);
        return JSON.toJSONString(answer);
    }

    /**
     * Lowers the reservations held for bill rows by the base qty given per row ({billEntryId, baseQty}),
     * oldest first; a reservation brought to zero is deleted.
     */
    public String reduceBillReserve(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            BigDecimal left = Values.toDecimal(param.get("baseQty"));
            for (DynamicObject record : new ArrayList<>(DataStore.all(RECORD))) {
                if (left == null || left.signum() <= 0) {
                    break;
                }
                if (Values.compare(record.get("bill_entryid"), param.get("billEntryId")) != 0) {
                    continue;
                }
                BigDecimal held = record.getBigDecimal("baseqty");
                BigDecimal freed = held.min(left);
                left = left.subtract(freed);
                if (freed.compareTo(held) == 0) {
                    DataStore.delete(RECORD, record.getPkValue());
                } else {
                    DynamicObject lowered = DataStore.copy(record);
                    lowered.set("baseqty", held.subtract(freed));
                    DataStore.save(lowered);
                }
            }
        }
        return answer(true, "");
    }

    private static boolean contains(List<Object> ids, Object id) {
        return ids.stream().anyMatch(each -> Values.compare(each, id) == 0);
    }

    private static String answer(boolean success, String errMsg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        answer.put("errMsg", errMsg);
        return JSON.toJSONString(answer);
    }
}
