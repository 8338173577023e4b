/*
 * Stand-in for the host platform's parameter a base-data form opens with from its list: the
 * record's pk and the status (kd.bos.bill.OperationStatus) it opens in.
 */
package kd.bos.base;

import kd.bos.bill.OperationStatus;

public class BaseShowParameter {

    private Object pkId;

    private OperationStatus status = OperationStatus.ADDNEW;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The form parameter the screen shows: caption, form, custom params and open style. */
    private final kd.bos.form.FormShowParameter shown = new kd.bos.form.FormShowParameter();

    public void setCaption(String caption) {
        shown.setCaption(caption);
    }

    public void setFormId(String formId) {
        shown.setFormId(formId);
    }

    public void setAppId(String appId) {
        shown.setAppId(appId);
    }

    public void setParentFormId(String parentFormId) {
        shown.setParentFormId(parentFormId);
    }

    public void setCustomParams(java.util.Map<String, Object> params) {
        shown.setCustomParams(params);
    }

    public kd.bos.form.OpenStyle getOpenStyle() {
        return shown.getOpenStyle();
    }

    /** The parameter as the screen shows it, with this record's pk and status. */
    public kd.bos.form.FormShowParameter toFormShowParameter() {
        shown.setPkId(pkId);
        shown.setStatus(status);
        return shown;
    }
}
