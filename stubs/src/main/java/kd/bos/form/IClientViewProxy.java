/*
 * Stand-in for the host platform's client proxy of a screen: actions sent to the browser and its
 * local storage, recorded by the view.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);

    void setClientLocalStorage(String key, String value);
}
