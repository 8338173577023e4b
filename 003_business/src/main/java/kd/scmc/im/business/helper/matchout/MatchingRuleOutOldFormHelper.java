package kd.scmc.im.business.helper.matchout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;

/**
 * 出库匹配 (old form): matches each outbound row of billentry with a material and quantity
 * against the inventory balance (im_inv_realbalance rows of the org and material, and of the row's
 * warehouse when it has one, with a positive quantity, by lot number). A row that one balance
 * covers takes its warehouse, location and lot; a row that needs several is split after the user
 * agrees (confirm "bar_matchingrule"), unless the bill was drawn from a source bill; a row no
 * balance covers is left as it is.
 */
public class MatchingRuleOutOldFormHelper {

    private static final String ENTRY = "billentry";

    private static final String[] FIELDS = {"warehouse", "location", "lotnumber", "qty"};

    private final AbstractFormPlugin plugin;

    private final boolean isDraw;

    private final String entry;

    public MatchingRuleOutOldFormHelper(AbstractFormPlugin plugin, boolean isDraw) {
        this(plugin, isDraw, ENTRY);
    }

    /** Matches the rows of another entry of the bill (same field names). */
    public MatchingRuleOutOldFormHelper(AbstractFormPlugin plugin, boolean isDraw, String entry) {
        this.plugin = plugin;
        this.isDraw = isDraw;
        this.entry = entry;
    }

    /** Matches the rows; the operation itself is cancelled, the matching being its whole effect. */
    public void matchingRuleOut(BeforeDoOperationEventArgs args) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Cancelled before the org check, so a bill without an org also ends with no operation run
        // and nothing matched.
        args.setCancel(true);
        if (org == null) {
            return;
        }
        List<Map<String, Object>> matches = new ArrayList<>();
        boolean split = false;
        // Quantity already taken from each balance row (by invaccId) by earlier rows, so two rows
        // cannot both take the same stock. E.g. a balance of 10 and two rows of 6: the first row
        // takes 6, the second takes 4 from it and the rest from the next lot.
        Map<Object, BigDecimal> used = new HashMap<>();
        for (int row = 0; row < model.getEntryRowCount(entry); row++) {
            List<Map<String, Object>> rowMatches = matchRow(model, org, row, used);
            // A skipped drawn row takes nothing from used, and its matches are neither cached nor
            // written.
            if (isDraw && rowMatches.size() > 1) {
                // A drawn row stays linked to its source row and is not split.
                continue;
            }
            rowMatches.forEach(match -> used.merge(match.get("invaccId"), (BigDecimal) match.get("qty"), BigDecimal::add));
            split |= rowMatches.size() > 1;
            matches.addAll(rowMatches);
            if (!rowMatches.isEmpty()) {
                // Only matched rows get a cache entry, keyed by entry and row. An unmatched row
                // keeps whatever entry it already had.
                view.getPageCache().put(MatchingRuleOutPageCache.key(entry, row), SerializationUtils.toJsonString(rowMatches));
            }
        }
        // One split anywhere sends all matches, single ones too, through the confirm. The
        // call-back bar_matchingrule gets them back as the confirm's custom value.
        if (split) {
            view.showConfirm(ResManager.loadKDString("匹配结果需要拆分分录行，是否继续？", "MatchingRuleOutOldFormHelper_0",
                    "scmc-im-business", new Object[0]), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("bar_matchingrule", plugin), null, SerializationUtils.toJsonString(matches));
        } else if (!matches.isEmpty()) {
            // No row needs splitting, so the matches are written without asking.
            insertEntry(matches);
        }
    }

    /**
     * Writes the matches: a row's first match onto the row itself, each further one onto a new row
     * after it, copying the row and carrying the match's quantity.
     */
    public void insertEntry(List<Map<String, Object>> entryInfo) {
        dealWithEntry(entryInfo, List.of(FIELDS));
    }

    /** Writes the matches as {@link #insertEntry} does, only the fields named in ruleList. */
    public void dealWithEntry(List<Map<String, Object>> entryInfo, List<String> ruleList) {
        IDataModel model = plugin.getView().getModel();
        TreeMap<Integer, List<Map<String, Object>>> byRow = new TreeMap<>(Comparator.reverseOrder());
        for (Map<String, Object> match : entryInfo) {
            // The matches may have gone through JSON in the confirm, so row can come back as
            // another Number type.
            byRow.computeIfAbsent(((Number) match.get("row")).intValue(), k -> new ArrayList<>()).add(match);
        }
        // From the last row up, so rows inserted after a row do not move the rows still to write.
        for (Map.Entry<Integer, List<Map<String, Object>>> rowMatches : byRow.entrySet()) {
            int source = rowMatches.getKey();
            for (int i = 0; i < rowMatches.getValue().size(); i++) {
                int target = source + i;
                if (i > 0) {
                    // Each further match goes right under the one before it: source+1, source+2
                    // and so on. target takes the index that insertEntryRow returns.
                    target = model.insertEntryRow(entry, source + i);
                    // The new row gets the source row's material, unit, type, owner, keeper and
                    // price fields. The match then sets warehouse, location, lot and qty.
                    copyRow(model, source, target);
                }
                Map<String, Object> match = rowMatches.getValue().get(i);
                for (String field : ruleList) {
                    // A field the match lacks keeps the value the target row already has.
                    if (match.containsKey(field)) {
                        model.setValue(field, match.get(field), target);
                    }
                }
            }
        }
        plugin.getView().updateView(entry);
    }

    private List<Map<String, Object>> matchRow(IDataModel model, DynamicObject org, int row, Map<Object, BigDecimal> used) {
        List<Map<String, Object>> result = new ArrayList<>();
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        BigDecimal need = (BigDecimal) model.getValue("qty", row);
        // With no material or a non-positive quantity there is no match, and the row is left as it
        // is.
        if (material == null || need == null || need.signum() <= 0) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and("material", "=", material.getPkValue())
                .and("qty", ">", 0);
        DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", row);
        if (warehouse != null) {
            // A row without a warehouse can be covered from any warehouse of the org.
            filter.and("warehouse", "=", warehouse.getPkValue());
        }
        BigDecimal covered = BigDecimal.ZERO;
        for (DynamicObject balance : QueryServiceHelper.query("im_inv_realbalance", "id,warehouse,location,lotnumber,qty",
                filter.toArray(), "lotnumber")) {
            BigDecimal available = balance.getBigDecimal("qty").subtract(used.getOrDefault(balance.get("id"), BigDecimal.ZERO));
            if (available.signum() <= 0) {
                continue;
            }
            // Takes at most what the row still needs. E.g. need 10, covered 7, available 5: takes
            // 3.
            BigDecimal take = available.min(need.subtract(covered));
            Map<String, Object> match = new HashMap<>();
            match.put("row", row);
            match.put("invaccId", balance.get("id"));
            // Ids rather than objects, so the matches can be serialized into the confirm and the
            // page cache.
            match.put("warehouse", balance.getLong("warehouse"));
            match.put("location", balance.get("location") == null ? null : balance.getLong("location"));
            match.put("lotnumber", balance.getString("lotnumber"));
            match.put("qty", take);
            result.add(match);
            covered = covered.add(take);
            // When the balance runs out first, the matches together cover less than need.
            if (covered.compareTo(need) >= 0) {
                break;
            }
        }
        return result;
    }

    private void copyRow(IDataModel model, int from, int to) {
        DynamicObject source = model.getEntryRowEntity(entry, from);
        for (String field : new String[] {"material", "unit", "baseunit", "linetype", "invtype", "invstatus",
            "outinvtype", "outinvstatus", "ownertype", "owner", "keepertype", "keeper", "price", "priceandtax",
            "taxrateid", "taxrate"}) {
            // Absent or empty fields are not copied, so the new row keeps its own value for them.
            if (source.containsProperty(field) && source.get(field) != null) {
                model.setValue(field, source.get(field), to);
            }
        }
    }
}
