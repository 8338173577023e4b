/*
 * Stand-in for the host platform's kinds of message box (one that asks to commit); the
 * stand-in records the message.
 */
package kd.bos.form;

public enum MessageTypes {
    Commit
}
