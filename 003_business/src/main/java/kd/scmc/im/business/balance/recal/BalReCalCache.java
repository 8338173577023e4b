package kd.scmc.im.business.balance.recal;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 库存应用缓存: the inventory application's cache, shared by the screens (default department and
 * operator of a user, exchange rates) and the closing tasks.
 */
public class BalReCalCache {

    /** 库存应用标识 */
    private static final String IM_APP = "im";

    /** The inventory application's cache. */
    public static IAppCache getImAppCache() {
        // Every caller gets the same "im" application cache, so screens and closing tasks share
        // one key space.
        return AppCache.get(IM_APP);
    }
}
