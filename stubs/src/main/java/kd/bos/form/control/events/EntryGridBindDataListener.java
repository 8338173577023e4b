/*
 * Stand-in for the host platform's entry-grid bind-data listener.
 */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    /** The grid binds rows; a listener that does nothing with them need not say so. */
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
