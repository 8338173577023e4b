/*
 * Stand-in for the host platform's parameter of a bill to show: a form show parameter whose pk
 * names the bill opened.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
