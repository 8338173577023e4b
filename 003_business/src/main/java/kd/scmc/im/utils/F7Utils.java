package kd.scmc.im.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7 选择工具
 */
public class F7Utils {

    /**
     * Adds the filter to the selection list's filter list, beside the filters already there (the
     * list's single filter, which setFilter replaces, is left alone).
     */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        // A null filter adds nothing.
        if (filter == null) {
            return;
        }
        // This cast needs a list-style F7; any other show parameter throws ClassCastException.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The filter goes into the live list, so it combines with filters that other listeners
        // added.
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }
}
