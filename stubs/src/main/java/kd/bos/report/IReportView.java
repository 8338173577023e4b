/*
 * Stand-in for the host platform's report screen: a form view whose model is the filter panel.
 */
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
