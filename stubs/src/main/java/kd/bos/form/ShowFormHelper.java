/*
 * Stand-in for the host platform's helper that makes the parameters of forms to show: here the
 * parameter of a selection list of an entity.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** The parameter of a selection list (bos_listf7) of the entity, one or many rows to pick. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
