package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 货主工具：库存组织的货主（委托的核算组织）与默认货主
 */
public class OwnerHelper {

    /** Org view of the inventory function. */
    private static final String INV_VIEW = "05";

    /** Org view of the accounting (owner) function. */
    private static final String OWNER_VIEW = "10";

    /**
     * The owners an inventory org keeps stock for: the accounting orgs that entrust it. Empty for
     * no org or no relation.
     */
    public static ArrayList<Object> getOwners(Long orgId) {
        ArrayList<Object> owners = new ArrayList<>();
        // Null and 0 both mean no org, and no service call is made.
        if (orgId == null || orgId == 0L) {
            return owners;
        }
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs(INV_VIEW, orgId, OWNER_VIEW);
        // A null result from the service is treated as no owners.
        if (fromOrgs != null) {
            owners.addAll(fromOrgs);
        }
        return owners;
    }

    /**
     * The org's default owner: its company (accounting unit) when it has one, else its first
     * entrusting owner; 0 when it has neither.
     */
    public static long getDefaultOwner(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return 0L;
        }
        // The company is tried first. Entrusting owners are only the fallback.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        if (company != null && company.get("id") != null) {
            // The id is read as Number, so any numeric type the map holds works.
            return ((Number) company.get("id")).longValue();
        }
        List<Object> owners = getOwners(orgId);
        return owners.isEmpty() ? 0L : ((Number) owners.get(0)).longValue();
    }

    /**
     * The default owner as the value of an owner field: the id (a Long), or null when the org has
     * no default owner.
     */
    public static Object getOwnerDefValue(Long orgId) {
        long owner = getDefaultOwner(orgId);
        // 0 stands for no owner and becomes null, so the owner field is left empty instead of
        // being set to id 0.
        return owner == 0L ? null : Long.valueOf(owner);
    }
}
