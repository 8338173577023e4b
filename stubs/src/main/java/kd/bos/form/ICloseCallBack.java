/*
 * Stand-in for the host platform's close callback named by class: the host makes the class and
 * tells it when the form that named it closes.
 */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
