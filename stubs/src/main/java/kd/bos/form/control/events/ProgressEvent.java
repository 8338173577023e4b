/*
 * Stand-in for the host platform's tick of a progress bar: the listener sets the percent to show.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    private int progress;

    private String text;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The text the bar shows with the percent; null when the listener sets none. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
