/*
 * Stand-in for the host platform's view of a bill screen: the form view, whose root control is
 * the layout opened (keyed by the form id).
 */
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(String entityId, IDataModel model, FormShowParameter formShowParameter) {
        super(entityId, model, formShowParameter);
    }

    /** The root control of the layout: its key is the form id the screen opened. */
    public Control getRootControl() {
        return new Control(getFormShowParameter().getFormId(), this);
    }
}
