/*
 * Stand-in for the host platform's base-data control cache manager. The stand-in keeps no base-data
 * filter cache: an org's base-data filter is read live from the store (BaseDataServiceHelper), so a
 * cache cleared here holds nothing.
 */
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {

    /** The cache type of base-data filters. */
    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    /** Clears the cached entries of that type and key (entity number plus org id); none are kept here. */
    public static void clearCache(String type, String key) {
        // nothing cached: filters are read live from the store
    }
}
