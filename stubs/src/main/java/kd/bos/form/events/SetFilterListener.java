/*
 * Stand-in for the host platform's set-filter listener of a list control: called with the list's
 * filters each time the list reads its rows (BillList.refresh).
 */
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
