/*
 * Stand-in for the host platform's application-parameter key: the application id (as the code
 * names it), the org view type and the org whose parameters are read (SystemParamServiceHelper).
 */
package kd.bos.entity.param;

public class AppParam {

    private String appId;

    private String viewType;

    private Long orgId;

    public AppParam() {
    }

    /** The key of the application's parameters of the org in that view (the account org is not used here). */
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
