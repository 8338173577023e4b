/*
 * Stand-in for the host platform's base-data service. The stand-in reads an org's base-data filter
 * live from the store (BaseDataServiceHelper), so there is no filter cache to clear.
 */
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    /** Clears the org's cached base-data filter of the entity; none is kept here. */
    public void clearBaseDataFilterCache(String entity, Long orgId) {
        // nothing cached: filters are read live from the store
    }
}
