/*
 * Stand-in for the host platform's kinds of message box (a plain message, or one that asks to
 * commit); the stand-in records the message either way.
 */
package kd.bos.form;

public enum MessageTypes {
    Default,
    Commit
}
