/*
 * Stand-in for the host platform's organisation service. The project names it only as the key of
 * a query (OrgServiceHelper.class.getName()); the org look-ups it makes are in OrgUnitServiceHelper.
 */
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
}
