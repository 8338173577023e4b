/*
 * Stand-in for the host platform's status a form opens in.
 */
package kd.bos.form;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
