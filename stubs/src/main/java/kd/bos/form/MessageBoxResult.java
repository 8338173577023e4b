/*
 * Stand-in for the host platform's message-box answers.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
