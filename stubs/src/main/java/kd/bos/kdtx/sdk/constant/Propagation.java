/*
 * Stand-in for the host platform's transaction propagation of an eventual-consistency session:
 * join the current session or start a new one.
 */
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
    REQUIRED, REQUIRES_NEW
}
