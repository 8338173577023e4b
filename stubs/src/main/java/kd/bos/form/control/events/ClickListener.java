/*
 * Stand-in for the host platform's click listener of a control.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    /** Before the click; a listener may cancel it. */
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
