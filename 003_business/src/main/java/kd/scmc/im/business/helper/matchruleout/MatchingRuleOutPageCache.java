package kd.scmc.im.business.helper.matchruleout;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 出库匹配缓存: the match a screen keeps per entry row in its page cache, under
 * "matchinfo_<entry>_<row>".
 */
public class MatchingRuleOutPageCache {

    /** The page-cache key of the row's match. */
    public static String key(String entry, int rowIndex) {
        return "matchinfo_" + entry + "_" + rowIndex;
    }

    /** Drops the match of a deleted row; the matches of later rows move up one row with them. */
    public static void deleteMatchInfoPageCache(int rowIndex, IFormView view, String entry) {
        IPageCache cache = view.getPageCache();
        String prefix = "matchinfo_" + entry + "_";
        Map<String, String> moved = new HashMap<>();
        // Walks a copy, since keys are removed from the cache inside the loop.
        for (Map.Entry<String, String> item : new HashMap<>(cache.getAll()).entrySet()) {
            if (!item.getKey().startsWith(prefix)) {
                continue;
            }
            // Every key with this prefix must end in a row number, or parseInt throws.
            int row = Integer.parseInt(item.getKey().substring(prefix.length()));
            if (row >= rowIndex) {
                // All keys from the deleted row down are removed, then the ones below are put back
                // one row up. E.g. delete row 3 of rows 0 to 5: rows 4 and 5 come back as 3 and 4.
                cache.remove(item.getKey());
            }
            if (row > rowIndex) {
                moved.put(key(entry, row - 1), item.getValue());
            }
        }
        if (!moved.isEmpty()) {
            // Put in one call after the walk, so a moved key cannot be removed again as a later
            // key is read.
            cache.put(moved);
        }
    }
}
