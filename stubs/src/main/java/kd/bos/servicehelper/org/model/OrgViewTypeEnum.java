/*
 * Stand-in for the host platform's org views (functions) used to relate business orgs to
 * administrative units: the views of bos_org_bizrelation rows' fromview and toview.
 */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

    IS_ORGUNIT("01"),

    IS_ADMINISTRATIVE("02"),

    IS_ACCOUNTING("10"),

    IS_PRODUCE("15");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
