/*
 * Stand-in for the host platform's parameter a base-data form opens with from its list: the
 * record's pk and the status (kd.bos.bill.OperationStatus) it opens in.
 */
package kd.bos.base;

import kd.bos.bill.OperationStatus;

public class BaseShowParameter {

    private Object pkId;

    private OperationStatus status = OperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
