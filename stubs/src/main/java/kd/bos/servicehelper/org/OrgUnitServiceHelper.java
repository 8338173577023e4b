/*
 * Stand-in for the host platform's organisation service: the company an org belongs to is the
 * bos_org it refers to by "company" in the store (an org with none is its own company when it
 * is an accounting org, "fisaccounting").
 */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class OrgUnitServiceHelper {

    /** The org's company as {id, number, name}, or null when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkEnable) {
        DynamicObject org = DataStore.find("bos_org", orgId);
        if (org == null) {
            return null;
        }
        DynamicObject company = org.getDynamicObject("company");
        if (company == null && org.getBoolean("fisaccounting")) {
            company = org;
        }
        if (company == null) {
            return null;
        }
        Map<String, Object> found = new HashMap<>();
        found.put("id", company.getPkValue());
        found.put("number", company.getString("number"));
        found.put("name", company.getString("name"));
        return found;
    }
}
