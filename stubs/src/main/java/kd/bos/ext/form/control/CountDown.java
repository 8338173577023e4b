/*
 * Stand-in for the host platform's countdown control: a timer on a screen whose listeners hear
 * when it runs out (end()).
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class CountDown extends Control {

    private final List<CountDownListener> listeners = new ArrayList<>();

    public CountDown(String key, IFormView view) {
        super(key, view);
    }

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    /** The time is up: each listener hears it. */
    public void end() {
        listeners.forEach(l -> l.onCountDownEnd(new CountDownEvent(this)));
    }
}
