/*
 * Stand-in for the host platform's filter plug-in of the stock query dialog: a class named in the
 * dialog's settings (filterpluginname) that narrows or replaces the dialog's filter.
 */
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IQueryMaterialFilterPlugin {

    /** The filter the dialog's list uses, from the dialog's own filter. */
    QFilter getExpandFilter(IFormView view, QFilter filter);
}
