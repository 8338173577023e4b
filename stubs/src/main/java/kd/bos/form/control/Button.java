/*
 * Stand-in for the host platform's button of a screen.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {

    private String text;

    public Button(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
