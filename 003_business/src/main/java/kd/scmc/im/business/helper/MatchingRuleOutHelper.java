package kd.scmc.im.business.helper;

import java.util.ArrayList;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 出库匹配: forgetting the matches a screen keeps (see matchruleout.MatchingRuleOutPageCache).
 */
public class MatchingRuleOutHelper {

    /** Removes every row's match from the page cache. */
    public static void resetMatchInfoPageCache(IFormView view) {
        IPageCache cache = view.getPageCache();
        // Iterates over a copy of the keys, so entries can be removed without walking the live
        // map.
        for (String key : new ArrayList<>(cache.getAll().keySet())) {
            // Only keys with this prefix are removed; other cache entries stay.
            if (key.startsWith("matchinfo_")) {
                cache.remove(key);
            }
        }
    }
}
