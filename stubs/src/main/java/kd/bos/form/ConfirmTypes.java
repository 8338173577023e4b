/*
 * Stand-in for the host platform's kinds of confirmation box.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
