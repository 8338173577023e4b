package kd.scmc.im.business.helper.matchout;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.im.consts.TransformBillTplEntryConst;

/**
 * 出库匹配 (old form) of the two-entry bills: matches the rows of the bill's main entry against the
 * inventory balance as the inventory bills' old matching does (MatchingRuleOutOldFormHelper), and
 * writes the matches the user agrees to into the entry they belong to.
 */
public class MatchingRuleOutOldTransFormHelper {

    private final AbstractFormPlugin plugin;

    public MatchingRuleOutOldTransFormHelper(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /** Matches the main entry's rows; the operation itself is cancelled, the matching being its whole effect. */
    public void matchingRuleOut(BeforeDoOperationEventArgs args) {
        // Always the main entry of the open bill's form, and never in drawn mode, so rows that
        // need several balance rows are split once the user agrees.
        helper(false).matchingRuleOut(args);
    }

    /** Writes the matches into the after entry (after) or the main entry. */
    public void insertEntry(List<Map<String, Object>> entryInfo, boolean after, String formId) {
        // The entry name comes from TransformBillTplEntryConst for formId and after. It must be
        // the entry the matches were made on, or the rows' indexes point at other rows.
        helper(after, formId).insertEntry(entryInfo);
    }

    /** Writes the matches as insertEntry does, only the fields named in ruleList. */
    public void dealWithEntry(List<Map<String, Object>> entryInfo, List<String> ruleList, boolean after, String formId) {
        helper(after, formId).dealWithEntry(entryInfo, ruleList);
    }

    private MatchingRuleOutOldFormHelper helper(boolean after) {
        return helper(after, plugin.getView().getModel().getDataEntityType().getName());
    }

    private MatchingRuleOutOldFormHelper helper(boolean after, String formId) {
        // A new helper per call is enough: it keeps no matches between matching and writing, since
        // they travel in entryInfo.
        return new MatchingRuleOutOldFormHelper(plugin, false, TransformBillTplEntryConst.getEntryByBillType(formId, after));
    }
}
