/*
 * Stand-in for the host platform's listener of a click on a linked cell of a list or report.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
