package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出库匹配 (new): matches a bill's outbound rows against the inventory balance
 * (im_inv_realbalance) when an enabled matching configuration of the bill, entry and operation
 * exists (MatchingRuleOutHandler): balance rows of the bill's org and the row's material (and of
 * the row's warehouse when it has one) with a positive base quantity, by lot number. Each
 * match takes a balance row's warehouse, location and lot for part of the row's quantity.
 */
public class MatchingRuleOutNewHelper {

    /** The confirm call-back the screens hand back to {@link #confirmCallBack}. */
    public static final String CALLBACK = "cb_matchruleout_new";

    private static final String[] COPY_FIELDS = {"material", "unit", "baseunit", "linetype", "invtype", "invstatus",
        "outinvtype", "outinvstatus", "ownertype", "owner", "keepertype", "keeper", "price", "priceandtax"};

    /**
     * One result per row of entries, in their order: empty when the row is not matched (no
     * configuration, no material or no positive quantity); else qty (the row's base quantity),
     * plusQty (what the balance lacks), materialname, errMsg (a text when the row cannot be
     * matched, else null) and entryInfo: one map per balance row used, with entryId, invaccId
     * (the balance row), material, unit, baseunit and the field values warehouse, location,
     * lotnumber, qty and baseqty.
     */
    public static List<Map<String, Object>> getMatchingResultFromDynobj(String entity, String entryKey, String opKey,
            DynamicObject bill, DynamicObjectCollection entries) {
        List<Map<String, Object>> results = new ArrayList<>(entries.size());
        // Looked up once for all rows. With no configuration every row gets an empty result.
        boolean configured = !MatchingRuleOutHandler.getInvQueryCfgs(entity, entryKey, opKey).isEmpty();
        DynamicObject org = bill.getDynamicObject("org");
        // Shared by all rows of the call, so no stock of a balance row is handed out twice. E.g. a
        // balance of 10 and two rows of 6: the first row takes 6, the second takes 4 from it and
        // the rest elsewhere.
        Map<Object, BigDecimal> used = new HashMap<>();
        for (DynamicObject row : entries) {
            // Results match entries by index.
            results.add(configured ? matchRow(org, row, used) : new HashMap<>());
        }
        return results;
    }

    /**
     * Matches the rows (indexes) of the screen's entry: rows the balance does not fully cover are
     * reported and left; when a row needs several balance rows the user is asked first (confirm
     * {@link #CALLBACK}); else the matches are written at once.
     */
    public static void execMatchingFromView(AbstractFormPlugin plugin, String formId, String entry, String opKey,
            IFormView view, List<Integer> rows) {
        IDataModel model = view.getModel();
        DynamicObjectCollection all = model.getEntryEntity(entry);
        // Only the chosen rows, in the order given, so result i belongs to rows.get(i).
        DynamicObjectCollection selected = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (Integer row : rows) {
            selected.add(all.get(row));
        }
        List<Map<String, Object>> results = getMatchingResultFromDynobj(formId, entry, opKey, model.getDataEntity(), selected);
        Map<String, List<Map<String, Object>>> byRow = new HashMap<>();
        StringBuilder errors = new StringBuilder();
        boolean split = false;
        for (int i = 0; i < results.size(); i++) {
            Map<String, Object> result = results.get(i);
            if (result.isEmpty()) {
                continue;
            }
            String error = (String) result.get("errMsg");
            // A row the balance covers only in part is reported with its shortfall, and none of
            // its matches are written. Row numbers in the text start at 1.
            if (error == null && ((BigDecimal) result.get("plusQty")).signum() > 0) {
                error = String.format("第%s行物料%s库存数量短缺%s；", rows.get(i) + 1, result.get("materialname"),
                        ((BigDecimal) result.get("plusQty")).toPlainString());
            }
            if (error != null) {
                errors.append(error);
                continue;
            }
            List<Map<String, Object>> matches = entryInfo(result);
            split |= matches.size() > 1;
            // Keyed by the row index as text, the form the map keeps through JSON and back in
            // write.
            byRow.put(String.valueOf(rows.get(i)), matches);
        }
        if (errors.length() > 0) {
            // Failed rows do not stop the others: the rows without an error are still written
            // below.
            view.showErrorNotification(errors.toString());
        }
        if (byRow.isEmpty()) {
            if (errors.length() == 0) {
                // The tip shows only when no row failed and none matched, that is when every
                // result was empty.
                view.showTipNotification("没有可匹配的库存。");
            }
            return;
        }
        // Wrapped by entry name, which is the form write reads back.
        String customValue = SerializationUtils.toJsonString(Collections.singletonMap(entry, byRow));
        if (split) {
            view.showConfirm("匹配结果需要拆分分录行，是否继续？", null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CALLBACK, plugin), null, customValue);
        } else {
            write(view, customValue);
        }
    }

    /** Writes the matches the confirm carries when the user answered Yes. */
    public static void confirmCallBack(IFormView view, MessageBoxClosedEvent event) {
        // A No, or a confirm without a value, writes nothing.
        if (event.getResult() == MessageBoxResult.Yes && event.getCustomVaule() != null) {
            write(view, event.getCustomVaule());
        }
    }

    /** Each row's first match onto the row itself, each further one onto a copy of it inserted after it, from the last row up. */
    @SuppressWarnings("unchecked")
    private static void write(IFormView view, String customValue) {
        IDataModel model = view.getModel();
        Map<String, Map<String, List<Map<String, Object>>>> byEntry = SerializationUtils.fromJsonString(customValue, Map.class);
        for (Map.Entry<String, Map<String, List<Map<String, Object>>>> entryMatches : byEntry.entrySet()) {
            String entry = entryMatches.getKey();
            List<Integer> rows = new ArrayList<>();
            // The keys come back as text and are turned into ints so they sort as numbers.
            entryMatches.getValue().keySet().forEach(key -> rows.add(Integer.valueOf(key)));
            // Last row first, so rows inserted under a row do not move the rows still to write.
            rows.sort(Collections.reverseOrder());
            for (Integer row : rows) {
                List<Map<String, Object>> matches = entryMatches.getValue().get(String.valueOf(row));
                for (int i = 0; i < matches.size(); i++) {
                    int target = row;
                    if (i > 0) {
                        // Further matches go under the row in order: row+1, row+2 and so on.
                        target = model.insertEntryRow(entry, row + i);
                        // Rows are only inserted below the source row, so its index still points
                        // at it.
                        DynamicObject source = model.getEntryRowEntity(entry, row);
                        for (String field : COPY_FIELDS) {
                            if (source.containsProperty(field) && source.get(field) != null) {
                                model.setValue(field, source.get(field), target);
                            }
                        }
                    }
                    for (String field : new String[] {"warehouse", "location", "lotnumber", "qty", "baseqty"}) {
                        Object value = matches.get(i).get(field);
                        // Fields the form lacks are skipped, e.g. baseqty on a form without it.
                        if (model.getProperty(field) != null) {
                            // After JSON, ids can come back as another Number type, so they are
                            // set as long. Fields ending in qty keep their value.
                            model.setValue(field, value instanceof Number && !field.endsWith("qty")
                                    ? ((Number) value).longValue() : value, target);
                        }
                    }
                }
            }
            view.updateView(entry);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entryInfo(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("entryInfo");
    }

    private static Map<String, Object> matchRow(DynamicObject org, DynamicObject row, Map<Object, BigDecimal> used) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject material = row.getDynamicObject("material");
        // The base quantity when it is positive, else the row's qty. A row with neither positive
        // gets an empty result.
        BigDecimal baseQty = row.getBigDecimal("baseqty").signum() > 0 ? row.getBigDecimal("baseqty") : row.getBigDecimal("qty");
        if (material == null || baseQty.signum() <= 0) {
            return result;
        }
        // The balance is searched by the material's masterid when it has one. The match still
        // carries the row's own material.
        DynamicObject master = material.containsProperty("masterid") && material.getDynamicObject("masterid") != null
                ? material.getDynamicObject("masterid") : material;
        result.put("qty", baseQty);
        result.put("materialname", master.containsProperty("name") ? master.getString("name") : String.valueOf(master.getPkValue()));
        List<Map<String, Object>> matches = new ArrayList<>();
        result.put("entryInfo", matches);
        // Without an org the whole quantity is short and errMsg is set, so the caller reports the
        // row.
        if (org == null) {
            result.put("errMsg", "单据没有库存组织；");
            result.put("plusQty", baseQty);
            return result;
        }
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and("material", "=", master.getPkValue())
                .and("baseqty", ">", 0);
        DynamicObject warehouse = row.containsProperty("warehouse") ? row.getDynamicObject("warehouse") : null;
        if (warehouse != null) {
            filter.and("warehouse", "=", warehouse.getPkValue());
        }
        // The row's own quantity turns each base quantity taken into the row's unit. E.g. qty 5
        // and baseQty 10: taking 4 gives 2. A zero qty keeps the base quantity.
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal covered = BigDecimal.ZERO;
        for (DynamicObject balance : QueryServiceHelper.query("im_inv_realbalance", "id,warehouse,location,lotnumber,baseqty",
                filter.toArray(), "lotnumber")) {
            // Checked before each balance row, so once the row is covered the rest of the balance
            // is not read.
            if (covered.compareTo(baseQty) >= 0) {
                break;
            }
            BigDecimal available = balance.getBigDecimal("baseqty").subtract(used.getOrDefault(balance.get("id"), BigDecimal.ZERO));
            if (available.signum() <= 0) {
                continue;
            }
            // At most what the row still needs. E.g. baseQty 10, covered 7, available 5: takes 3.
            BigDecimal take = available.min(baseQty.subtract(covered));
            Map<String, Object> match = new HashMap<>();
            match.put("entryId", row.getPkValue());
            match.put("invaccId", balance.get("id"));
            match.put("material", material.getPkValue());
            match.put("unit", row.containsProperty("unit") && row.get("unit") != null ? row.getDynamicObject("unit").getPkValue() : null);
            match.put("baseunit", row.containsProperty("baseunit") && row.get("baseunit") != null ? row.getDynamicObject("baseunit").getPkValue() : null);
            match.put("warehouse", balance.get("warehouse") == null ? null : balance.getLong("warehouse"));
            match.put("location", balance.get("location") == null ? null : balance.getLong("location"));
            match.put("lotnumber", balance.getString("lotnumber"));
            match.put("baseqty", take);
            // The row's quantity in its own unit, in the row's ratio of quantity to base quantity.
            match.put("qty", qty.signum() == 0 ? take : take.multiply(qty).divide(baseQty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
            matches.add(match);
            // Taken at once, even when the row turns out short, so later rows of the same call see
            // less stock.
            used.merge(balance.get("id"), take, BigDecimal::add);
            covered = covered.add(take);
        }
        // Shortfall, never negative; 0 means the row is fully covered.
        result.put("plusQty", baseQty.subtract(covered).max(BigDecimal.ZERO));
        // errMsg present as null marks a row that could be matched.
        result.put("errMsg", null);
        return result;
    }
}
