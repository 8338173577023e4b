/*
 * Stand-in for the host platform's plug-in base of base-data screens: a bill screen's plug-in.
 */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
