/*
 * Stand-in for the host platform's listener of the F7s of a filter grid's fields.
 */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
