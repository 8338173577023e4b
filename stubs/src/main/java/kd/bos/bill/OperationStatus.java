/*
 * Stand-in for the host platform's status a bill or form opens in (the same states as the form
 * package's; FormShowParameter.setStatus takes either).
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
