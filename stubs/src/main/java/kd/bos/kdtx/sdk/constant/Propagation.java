/*
 * Stand-in for the host platform's transaction propagation of an eventual-consistency session:
 * start a new one.
 */
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
    REQUIRES_NEW
}
