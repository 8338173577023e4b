/*
 * Stand-in for the host platform's progress bar: whether it runs, its percent and its tick
 * listeners (the launcher's --progress KEY ticks it once).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();

    private boolean running;

    private Integer percent;

    private String text;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** Sets whether the bar runs (ticks). */
    public void run(boolean run) {
        running = run;
    }

    public void setPercent(Integer percent) {
        this.percent = percent;
    }

    /** Sets the percent and a text the bar shows with it. */
    public void setPercent(Integer percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** One tick of a running bar: the listeners set the percent. */
    public void tick() {
        if (!running) {
            return;
        }
        for (ProgresssListener listener : listeners) {
            ProgressEvent event = new ProgressEvent(this);
            listener.onProgress(event);
            percent = event.getProgress();
            text = event.getText() == null ? text : event.getText();
        }
    }

    /** The state as printed: {running, percent}. */
    public Map<String, Object> state() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("running", running);
        state.put("percent", percent);
        if (text != null) {
            state.put("text", text);
        }
        return state;
    }
}
