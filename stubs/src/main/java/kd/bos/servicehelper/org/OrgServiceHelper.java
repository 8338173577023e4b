/*
 * Stand-in for the host platform's organisation service. The project names it only as the key of
 * a query (OrgServiceHelper.class.getName()); most org look-ups are in OrgUnitServiceHelper. Here:
 * the sub-orgs of an org by the store's bos_org "parent" references.
 */
package kd.bos.servicehelper.org;

public class OrgServiceHelper {

    /**
     * The org and every org below it (bos_org rows whose "parent" chain leads to it); the view
     * type and the enable flag are not told apart here.
     */
    public static java.util.List<Long> getOrgAllSubIds(long orgId, String viewType, boolean onlyEnable) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        ids.add(orgId);
        for (int i = 0; i < ids.size(); i++) {
            kd.bos.orm.query.QFilter child = new kd.bos.orm.query.QFilter("parent", "=", ids.get(i));
            for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.standin.DataStore.select("bos_org", child.toArray())) {
                if (!ids.contains(org.getLong("id"))) {
                    ids.add(org.getLong("id"));
                }
            }
        }
        return ids;
    }

    /** As OrgUnitServiceHelper.getAllToOrg (includeSelf when the last argument is not 0). */
    public static java.util.List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, long includeSelf) {
        return OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId, includeSelf != 0L);
    }
}
