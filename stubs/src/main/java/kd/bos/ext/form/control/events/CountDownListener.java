/*
 * Stand-in for the host platform's listener of a countdown control.
 */
package kd.bos.ext.form.control.events;

public interface CountDownListener {

    default void onCountDownEnd(CountDownEvent evt) {
    }
}
